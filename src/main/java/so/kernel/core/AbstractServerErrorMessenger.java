/*
 * Turns error objects from server calls into feedback for the user. handleErrorObject tries three
 * stages in order and stops at the first that reports success: processingErrorObject, then the
 * subclass hook processingHandleErrorObject, then defaultProcessing. Plain strings become a
 * message dialog. Server rule errors are either marked on the data items of the current Document
 * or listed in an error dialog, and other remote failures become a warning dialog. Every message
 * text goes through lngFromBinder, which reflectively calls a static lng method on the binder's
 * class inside a privileged action and falls back to the "Desktop" bundle. The binder field is
 * shared by all of these steps.
 */
package so.kernel.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.i18n.IntlFormat;
import so.i18n.IntlObj;
import so.i18n.Translator;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerRuleException;

public abstract class AbstractServerErrorMessenger {

    /**
     * Supplies both the localization lookup and, when it is a Document, the data items that errors
     * are attached to; while it is null every message comes from the "Desktop" fallback.
     */
    protected Binder binder;

    protected Binder getBinder() {
        return binder;
    }

    /**
     * Yields null whenever the binder is absent or is not a Document, so callers must check the
     * binder type first, as processingErrorObject does.
     */
    protected Document getDocument() {
        if (getBinder() instanceof Document) {
            return (Document) getBinder();
        }
        return null;
    }

    protected void setBinder(Binder binder) {
        this.binder = binder;
    }

    protected abstract boolean processingHandleErrorObject(Object obj);

    protected abstract void processMessageDialog(IntlObj msg);

    protected abstract void processUnknownServerErrorDialog(int numberOfErrors, String msg);

    protected abstract void processUnknownServerWarningDialog(String msg);

    /**
     * Returns false for anything it does not fully handle, so handleErrorObject moves on to the
     * later stages.
     */
    protected boolean processingErrorObject(Object obj) {
        // this method needs to display messages to the client for errors, and set messagedestinations for invalid data or required data errors.
        if (obj instanceof String) {
            String message = (String) obj;
            processMessageDialog(lngFromBinder(message));
            return true;
        }

        if (obj instanceof RemoteException && getBinder() instanceof Document) {

            //get or find a serverruleexception
            ServerRuleException sre = findServerRuleException((RemoteException) obj);
            // setDocumentErrors is reached only for an exception that carries errors; if no error
            // item names a MessageDestination in this document, the condition fails and the
            // exception falls through to the generic dialogs.
            if (sre != null && sre.hasError() && setDocumentErrors(sre)) {
                return ((Document) getBinder()).hasErrors();
            }
        }
        return false;
    }

    /**
     * Returns true when at least one error item resolved to a MessageDestination; items that
     * resolve to nothing, or to other data, are skipped silently.
     */
    protected boolean setDocumentErrors(ServerRuleException sre) {
        boolean errorsForThisDocument = false; // true if any errors pointed to any items of this document.

        for (ServerEvent.ErrorItem error : sre.getErrors()) {
            // Mark each data as errored with the provided message.
            Data d = null;
            Object[] names = error.getNames();
            if (names != null && names.length > 0) {
                // The first name is dropped and the rest become the lookup path, e.g. names
                // {"x","a","b"} looks up {"a","b"}; a one-element array gives an empty path.
                Object[] o = new Object[names.length - 1];
                System.arraycopy(names, 1, o, 0, names.length - 1);
                d = getDocument().getData(o);
            }
            if (d instanceof MessageDestination) {
                errorsForThisDocument = true;

                IntlObj ioMsg = null;
                // With arguments the pattern is formatted with them; otherwise the ready error
                // message is localized as it is.
                if (error.getErrorArgs() != null) {
                    ioMsg = lngFromBinder(error.getPattern(), error.getErrorArgs());
                } else {
                    ioMsg = lngFromBinder(error.getErrorMsg());
                }
                Rule.getAnonymousRule().setError((MessageDestination) d, ioMsg, KernelEventConstants.DATA_VERIFY);
            }
        }

        return errorsForThisDocument;
    }

    /**
     * Returns the exception itself when it is a ServerRuleException; otherwise it follows the
     * RemoteException.detail chain, e.g. RemoteException → RemoteException → ServerRuleException
     * yields that last one. The walk stops at a detail that points back to its own exception or is
     * not a RemoteException, and then it returns null.
     */
    protected ServerRuleException findServerRuleException(Exception e) {
        ServerRuleException sre = null;
        if (e instanceof ServerRuleException) {
            sre = (ServerRuleException) e;
        } else if (e instanceof RemoteException) {
            RemoteException e1 = (RemoteException) e;
            while (e1 != e1.detail
                   && !(e1.detail instanceof ServerRuleException)
                   && e1.detail instanceof RemoteException) {
                e1 = (RemoteException) e1.detail;
            }
            if (e1.detail instanceof ServerRuleException) {
                sre = (ServerRuleException) e1.detail;
            }
        }
        return sre;
    }

    /**
     * Returns the deepest RemoteException in the detail chain, i.e. the first one whose detail is
     * null, itself, or not a RemoteException; it returns null only for exceptions that are not
     * remote.
     */
    protected RemoteException findParentRemoteException(Exception e) {
        if (!(e instanceof RemoteException)) {
            return null;
        }
        RemoteException e1 = (RemoteException) e;
        while (e1.detail != null
               && e1 != e1.detail
               && e1.detail instanceof RemoteException) {
            e1 = (RemoteException) e1.detail;
        }
        return e1;
    }

    /**
     * Builds one HTML string with a red paragraph per error and reports the count, which is 0 when
     * the list is null.
     */
    protected void setUnknownServerErrors(ServerRuleException sre) {
        // show a dialog listing all errors attached to the exception
        StringBuilder sb = new StringBuilder("<html>");
        List<ServerEvent.ErrorItem> errors = sre.getErrors();
        int errorNum = errors == null ? 0 : errors.size();

        if (errors != null && !errors.isEmpty()) {
            for (ServerEvent.ErrorItem error : errors) {
                IntlObj ioMsg;
                if (error.getErrorArgs() != null) {
                    ioMsg = lngFromBinder(error.getPattern(), error.getErrorArgs());
                } else {
                    ioMsg = lngFromBinder(error.getErrorMsg());
                }
                sb.append("<p color=\"#FF0000\">").append(ioMsg).append("");
            }
        } else {
            sb.append("No Attached Errors");
        }
        sb.append("</html>");
        processUnknownServerErrorDialog(errorNum, sb.toString());
    }

    /**
     * Prefers the message of the wrapped cause over the outer exception's own message, then
     * localizes it through the static "Desktop" lookup rather than the binder.
     */
    protected void setUnknownServerException(RemoteException rem) {
        String exceptionMessage = rem.getMessage();
        if (rem.detail != null) {
            exceptionMessage = (rem.detail).getMessage();
        }
        exceptionMessage = lng(exceptionMessage).toString();
        processUnknownServerWarningDialog(exceptionMessage);
    }

    /**
     * A ServerRuleException anywhere in the chain gets the error-list dialog, and any other remote
     * exception gets the warning dialog. A non-remote exception is only logged and returns false,
     * like a non-exception object.
     */
    protected boolean defaultProcessing(Object obj) {
        if (obj instanceof Exception) {
            Exception exception = (Exception) obj;
            ServerRuleException sre = findServerRuleException(exception);
            if (sre != null) {
                setUnknownServerErrors(sre);
            } else {
                RemoteException rem = findParentRemoteException(exception);
                if (rem == null) {
                    Logger.getLogger(AbstractServerErrorMessenger.class.getName()).log(
                      Level.SEVERE, null, exception);
                    return false;
                }
                setUnknownServerException(rem);
            }
            return true;
        }
        return false;
    }

    public static String lng(String property) {
        return IntlObj.createMessage("Desktop", property);
    }

    /**
     * A missing binder, or a reflective lookup that yields null, falls back to a plain IntlObj for
     * the "Desktop" bundle.
     */
    public IntlObj lngFromBinder(String property) {
        Binder bind = getBinder();
        if (bind != null) {
            IntlObj rval = AccessController.doPrivileged(new InvokeLngMethod(bind, property));
            if (rval != null) {
                return rval;
            }
        }
        return new IntlObj("Desktop", property);
    }

    /**
     * getDeclaredMethod finds only a method declared on the binder's runtime class itself, not one
     * inherited from a superclass, and invoking it with a null target requires it to be static.
     */
    private static class InvokeLngMethod implements PrivilegedAction<IntlObj> {

        private final Binder bind;
        private final String property;

        public InvokeLngMethod(Binder bind, String property) {
            this.bind = bind;
            this.property = property;
        }

        @Override
        public IntlObj run() {
            try {
                // Calls the binder class's static lng(String) method reflectively.
                Class<?> cl = bind.getClass();
                Method m = cl.getDeclaredMethod("lng", String.class);
                m.setAccessible(true);
                Object o = m.invoke(null, property);
                // An IntlObj result is used directly, and a String is turned into an IntlObj
                // through the Translator. Any other result, and every caught reflective failure,
                // ends as null, which makes the caller use its fallback.
                if (o instanceof IntlObj) {
                    return (IntlObj) o;

                } else if (o instanceof String) {
                    IntlObj rval = Translator.getTranslator().getIntlObj((String) o);
                    if (rval == null) {
                        return null;
                    }
                    return rval;
                }
            } catch (IllegalAccessException ex) {
                Logger.getLogger(InvokeLngMethod.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(InvokeLngMethod.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(InvokeLngMethod.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchMethodException ex) {
                Logger.getLogger(InvokeLngMethod.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SecurityException ex) {
                Logger.getLogger(InvokeLngMethod.class.getName()).log(Level.SEVERE, null, ex);
            }
            return null;
        }
    }

    /**
     * Same lookup as the one-argument form, but the fallback formats the pattern with the
     * arguments in the "Desktop" bundle before converting it through the Translator.
     */
    public IntlObj lngFromBinder(String property, Object[] args) {
        Binder bind = getBinder();
        if (bind != null) {
            IntlObj rval = AccessController.doPrivileged(new InvokeLngFormatMethod(bind, property, args));
            if (rval != null) {
                return rval;
            }
        }
        String rval = IntlFormat.createMessage("Desktop", property, args);
        return Translator.getTranslator().getIntlObj(rval);
    }

    /**
     * Returns true as soon as any stage handles the object; only defaultProcessing's result can
     * make it return false.
     */
    public boolean handleErrorObject(Object obj) {
        if (!processingErrorObject(obj)) {
            if (!processingHandleErrorObject(obj)) {
                return defaultProcessing(obj);
            }
        }
        return true;
    }

    /**
     * Looks up lng(String, Object), so the whole args array is passed as one Object argument
     * rather than spread into separate parameters.
     */
    private static class InvokeLngFormatMethod implements PrivilegedAction<IntlObj> {

        private final Binder bind;
        private final String property;
        private final Object[] args;

        public InvokeLngFormatMethod(Binder bind, String property, Object[] args) {
            this.bind = bind;
            this.property = property;
            this.args = args;
        }

        @Override
        public IntlObj run() {
            try {
                // Calls the binder class's static lng(String, Object) method reflectively.
                Class<?> cl = bind.getClass();
                Method m = cl.getDeclaredMethod("lng", String.class, Object.class);
                m.setAccessible(true);
                Object o = m.invoke(null, property, args);
                if (o instanceof IntlObj) {
                    return (IntlObj) o;

                } else if (o instanceof String) {
                    IntlObj rval = Translator.getTranslator().getIntlObj((String) o);
                    if (rval == null) {
                        return null;
                    }
                    return rval;
                }
            } catch (IllegalAccessException ex) {
                Logger.getLogger(InvokeLngFormatMethod.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(InvokeLngFormatMethod.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(InvokeLngFormatMethod.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchMethodException ex) {
                Logger.getLogger(InvokeLngFormatMethod.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SecurityException ex) {
                Logger.getLogger(InvokeLngFormatMethod.class.getName()).log(Level.SEVERE, null, ex);
            }
            return null;
        }
    }
}
