package so.kernel.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import so.kernel.core.events.special.MessageContainerListener;

/**
 * The caller's message panel, reduced to a list: a message tells its destination its new highest type
 * (so a field with an error gets the ERROR status). Clearing is two-phase as the kernel drives it:
 * clearMessages0(md, e) marks the messages of md for e, clearMessages1(e) drops those still marked.
 */
class ListMessageContainer extends MessageContainer {

    static final class Entry {
        final MessageDestination dest;
        final Message msg;
        final MessageDestination clean;
        final KernelEvent evt;
        boolean marked;

        Entry(MessageDestination dest, Message msg, MessageDestination clean, KernelEvent evt) {
            this.dest = dest;
            this.msg = msg;
            this.clean = clean;
            this.evt = evt;
        }
    }

    final List<Entry> entries = new ArrayList<>();

    @Override
    public void addMessageContainerListener(MessageContainerListener mcl) {
    }

    @Override
    public void removeMessageContainerListener(MessageContainerListener mcl) {
    }

    @Override
    protected void addMessage(MessageDestination dest, Message message, MessageDestination source, KernelEvent evt) {
        MessageDestination clean = source != null ? source : dest;
        entries.add(new Entry(dest, message, clean, evt));
        clean.incUsedAsCleanDest();
        dest.messageTypeChanged(highestMessageType(dest));
    }

    private void remove(Entry en) {
        entries.remove(en);
        en.clean.decUsedAsCleanDest();
        en.dest.messageTypeChanged(highestMessageType(en.dest));
    }

    /** The texts of the messages, in order. */
    List<String> texts() {
        List<String> l = new ArrayList<>();
        for (Entry en : entries) {
            l.add(String.valueOf(en.msg.getMessage()));
        }
        return l;
    }

    @Override
    public Enumeration<Message> getMessages() {
        List<Message> l = new ArrayList<>();
        for (Entry en : entries) {
            l.add(en.msg);
        }
        return Collections.enumeration(l);
    }

    @Override
    public Message getMessageAt(int position) {
        return entries.get(position).msg;
    }

    @Override
    public int getMessageSize() {
        return entries.size();
    }

    @Override
    public Enumeration<MessageDestination> getMessageDestinations() {
        List<MessageDestination> l = new ArrayList<>();
        for (Entry en : entries) {
            l.add(en.dest);
        }
        return Collections.enumeration(l);
    }

    @Override
    public MessageDestination getMessageDestinationAt(int position) {
        return entries.get(position).dest;
    }

    @Override
    public Enumeration<KernelEvent> getMessageEvents() {
        List<KernelEvent> l = new ArrayList<>();
        for (Entry en : entries) {
            l.add(en.evt);
        }
        return Collections.enumeration(l);
    }

    @Override
    public KernelEvent getMessageEventAt(int position) {
        return entries.get(position).evt;
    }

    private static boolean sameDest(MessageDestination a, MessageDestination b) {
        return a.getShadowSource() == b.getShadowSource();
    }

    @Override
    protected void clearMessages1(KernelEvent evt) {
        for (Entry en : new ArrayList<>(entries)) {
            if (en.marked && en.evt != null && en.evt.hasEvent(evt)) {
                remove(en);
            }
        }
    }

    @Override
    protected void clearMessages0(MessageDestination md) {
        for (Entry en : new ArrayList<>(entries)) {
            if (sameDest(en.dest, md)) {
                remove(en);
            }
        }
    }

    @Override
    protected void clearMessages0(MessageDestination md, KernelEvent evt) {
        for (Entry en : entries) {
            if (sameDest(en.clean, md) && en.evt != null && en.evt.hasEvent(evt)) {
                en.marked = true;
            }
        }
    }

    @Override
    public void ignoreWarning(int index) {
        entries.get(index).msg.setIgnoredWarning(true);
    }

    @Override
    public void clearInformation(int index) {
        remove(entries.get(index));
    }

    @Override
    public void resetIgnoredWarnings() {
        for (Entry en : entries) {
            en.msg.setIgnoredWarning(false);
        }
    }

    @Override
    public boolean hasErrors() {
        return highestMessageType() == Message.ERROR;
    }

    @Override
    public boolean hasMessages() {
        return !entries.isEmpty();
    }

    @Override
    public int highestMessageType() {
        int t = Message.NOTHING;
        for (Entry en : entries) {
            t = Math.max(t, en.msg.getType());
        }
        return t;
    }

    @Override
    public int highestMessageType(MessageDestination md) {
        int t = Message.NOTHING;
        for (Entry en : entries) {
            if (sameDest(en.dest, md)) {
                t = Math.max(t, en.msg.getType());
            }
        }
        return t;
    }
}
