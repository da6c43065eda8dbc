package so.kernel.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import so.kernel.core.events.special.MessageContainerListener;

/** The desktop's message container, reduced to a list (the caller hands one to Document.setMessageContainer). */
public class ListMessageContainer extends MessageContainer {
    final List<Message> messages = new ArrayList<>();
    final List<MessageDestination> dests = new ArrayList<>();
    final List<KernelEvent> events = new ArrayList<>();

    @Override
    public void addMessageContainerListener(MessageContainerListener mcl) {
    }

    @Override
    public void removeMessageContainerListener(MessageContainerListener mcl) {
    }

    @Override
    protected void addMessage(MessageDestination dest, Message message, MessageDestination source, KernelEvent evt) {
        messages.add(message);
        dests.add(dest);
        events.add(evt);
    }

    @Override
    public Enumeration<Message> getMessages() {
        return Collections.enumeration(messages);
    }

    @Override
    public Message getMessageAt(int position) {
        return messages.get(position);
    }

    @Override
    public int getMessageSize() {
        return messages.size();
    }

    @Override
    public Enumeration<MessageDestination> getMessageDestinations() {
        return Collections.enumeration(dests);
    }

    @Override
    public MessageDestination getMessageDestinationAt(int position) {
        return dests.get(position);
    }

    @Override
    public Enumeration<KernelEvent> getMessageEvents() {
        return Collections.enumeration(events);
    }

    @Override
    public KernelEvent getMessageEventAt(int position) {
        return events.get(position);
    }

    private void remove(int i) {
        messages.remove(i);
        dests.remove(i);
        events.remove(i);
    }

    @Override
    protected void clearMessages1(KernelEvent evt) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i) != null && events.get(i).getID() == evt.getID()) {
                remove(i);
            }
        }
    }

    @Override
    protected void clearMessages0(MessageDestination md) {
        for (int i = dests.size() - 1; i >= 0; i--) {
            if (dests.get(i) == md) {
                remove(i);
            }
        }
    }

    @Override
    protected void clearMessages0(MessageDestination md, KernelEvent evt) {
        for (int i = dests.size() - 1; i >= 0; i--) {
            if (dests.get(i) == md && events.get(i) != null && events.get(i).getID() == evt.getID()) {
                remove(i);
            }
        }
    }

    @Override
    public void ignoreWarning(int index) {
        messages.get(index).setIgnoredWarning(true);
    }

    @Override
    public void clearInformation(int index) {
        remove(index);
    }

    @Override
    public void resetIgnoredWarnings() {
        for (Message m : messages) {
            m.setIgnoredWarning(false);
        }
    }

    @Override
    public boolean hasErrors() {
        return highestMessageType() == Message.ERROR;
    }

    @Override
    public boolean hasMessages() {
        return !messages.isEmpty();
    }

    @Override
    public int highestMessageType() {
        int t = Message.NOTHING;
        for (Message m : messages) {
            t = Math.max(t, m.getType());
        }
        return t;
    }

    @Override
    public int highestMessageType(MessageDestination md) {
        int t = Message.NOTHING;
        for (int i = 0; i < messages.size(); i++) {
            if (dests.get(i) == md) {
                t = Math.max(t, messages.get(i).getType());
            }
        }
        return t;
    }
}
