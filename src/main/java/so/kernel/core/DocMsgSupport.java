package so.kernel.core;

import java.util.IdentityHashMap;

class DocMsgSupport{

    // Fields

    private final Document doc;
    private MessageContainer messageContainer;
    private boolean errorWindowVisible = false;

    // Construct

    /**
     * Only constructor.
     */
    public DocMsgSupport(Document doc){
        this.doc = doc;
    }

    // Methods

    /**
     * Shows the error window either by setting the error window visible
     * property or by firing the property change.
     */
    void showMessageWindow(){
        // When already visible, setting the property again would fire nothing, so a separate event
        // is fired to still bring the window forward.
        if(!doc.isErrorWindowVisible()){
            doc.setErrorWindowVisible(true);
        }else{
            doc.firePropertyChange("showErrorWindow", Boolean.FALSE,
                        Boolean.TRUE);
        }
    }

    /**
     * Clears messages for the whole document tree.
     * 
     * @param id
     *            The id of the kernel event used for clearing.
     */
    void clearMessagesForWholeTree(final int id){
        final KernelEvent e = new KernelEvent(id);
        // A fresh identity map tracks visited data so shared nodes are visited once during the
        // walk.
        doc.doOnDown(new IdentityHashMap(), new DataSet.RunnableOnData(){

            @Override
            public boolean check(Data data){
                // Only message destinations in the tree are cleared.
                return data instanceof MessageDestination;
            }

            @Override
            public void applyBeforeTree(Data data){
                doc.clearMessages0((MessageDestination)data, e);
                // The document-level clear runs once per destination visited, all with the same
                // event.
                doc.clearMessages1(e);
            }

            @Override
            public void applyAfterTree(Data data){
                // do nothing
            }
        });
    }

    /**
     * Gets the Message Container.
     */
    MessageContainer getMessageContainer(){
        return messageContainer;
    }

    /**
     * Sets the Message Container.
     */
    void setMessageContainer(MessageContainer messageContainer){
        this.messageContainer = messageContainer;
    }

    /**
     * Adds a message to the message container, if there is one.
     * 
     * @param dest
     *            The message destination.
     * @param msg
     *            The message for the message destination.
     * @param clean
     *            The destination to clean.
     * @param e
     *            The kernel event.
     */
    void addMessage(MessageDestination dest, Message msg,
                           MessageDestination clean, KernelEvent e){
        // Without a container messages are silently dropped.
        if(messageContainer != null){
            messageContainer.addMessage(dest, msg, clean, e);
        }
    }

    /**
     * Clears the messages0.
     * 
     * @param d
     *            The message destination.
     * @param e
     *            The kernel event.
     */
    void clearMessages0(MessageDestination d, KernelEvent e){
        if(messageContainer != null){
            messageContainer.clearMessages0(d, e);
        }
    }

    /**
     * Clears the messages1 for this Doc.
     */
    void clearMessages1(KernelEvent e){
        if(messageContainer != null){
            messageContainer.clearMessages1(e);
        }
    }

    /**
     * Clears the messages0 for this Doc.
     */
    void clearMessages0(MessageDestination msgDest){
        if(messageContainer != null){
            messageContainer.clearMessages0(msgDest);
        }
    }

    /**
     * Tells if the Doc has errors.
     */
    boolean hasErrors(){
        boolean rslt = false;
        if(messageContainer != null){
            rslt = messageContainer.hasErrors();
        }
        return rslt;
    }

    /**
     * Tells if the Doc has messages.
     */
    boolean hasMessages(){
        boolean rslt = false;
        if(messageContainer != null){
            rslt = messageContainer.hasMessages();
        }
        return rslt;
    }

    /**
     * Returns the highest message type.
     */
    int highestMessageType(){
        // With no container, 0 is returned as the highest type.
        int rslt = Message.NOTHING;
        if(messageContainer != null){
            rslt = messageContainer.highestMessageType();
        }
        return rslt;
    }

    /**
     * Returns the highest message type for this destination element.
     */
    int highestMessageType(MessageDestination d){
        int rslt = Message.NOTHING;
        if(messageContainer != null){
            rslt = messageContainer.highestMessageType(d);
        }
        return rslt;
    }

    /**
     * Tells if the Error window is visible for this Doc.
     */
    boolean isErrorWindowVisible(){
        return errorWindowVisible;
    }

    /**
     * Sets the Error window visible for this Doc.
     */
    public void setErrorWindowVisible(boolean anErrorWindowVisible){
        // Fires only on a real change, so setting the same value twice sends no event.
        if(anErrorWindowVisible != errorWindowVisible){
            boolean old = errorWindowVisible;
            errorWindowVisible = anErrorWindowVisible;
            doc.firePropertyChange("errorWindowVisible", old, errorWindowVisible);
        }
    }
}
