/*
 * Runs a rule's work on background threads, steered by events attached to data as finalization,
 * activation or wait events. apply finds which of these kinds an incoming event has for its data
 * and dispatches on it. Activation hands the event to a worker, finalization marks every worker as
 * stopping, and wait blocks an outside thread until all workers and pending starts are done. Each
 * worker thread has an Environment in a map guarded by LOCK, holding its event queue, its flags
 * and messages held back until after each perform call. Calls made inside a worker that would have
 * to block are moved to helper threads.
 */
package so.kernel.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.events.DataVerify;
import so.kernel.core.events.EventConstants;
import so.util.concurrent.TaskDecorator;

public abstract class AsynchronousRule extends Rule {
    
    /**
     * Bit flags for the kinds of attached events. They combine, so an event attached both as
     * FINALIZATION and as ACTIVATION has type 1 | 2 = 3, which apply handles as its own case.
     */
    final static protected int FINALIZATION = 1;
    final static protected int ACTIVATION = 2;
    final static protected int WAIT = 4;
    /**
     * Bit in blocking, set while an outside thread runs doWait or doStopAndActivate. Outside
     * activations hold off in enter until it clears, and worker activations go through a helper
     * thread.
     */
    final static private int TO_DO_START = 1;
    
    /**
     * One Environment per live worker thread, added before the thread starts and removed when its
     * loop ends. An entry for the current thread is how the code tells a worker from an outside
     * caller. It is read and changed only under LOCK.
     */
    final private Map<Thread, Environment> environment = new HashMap<Thread, Environment>();
    private boolean supportMultiThread = false;
    /**
     * Monitor for environment, blocking and startingThreads, and for the waits in enter,
     * waitThreads and single-thread workers. Each change that can end such a wait calls notifyAll
     * on it.
     */
    final private Object LOCK = new Object();
    private int blocking = 0;
    /**
     * Attached events per data, keyed and looked up through Item, whose equality follows the data.
     * The first Item created for a data serves as both key and value. addImpl and getType use it
     * under this object's monitor.
     */
    final private Map<Item, Item> WAF;
    /**
     * Raised before each helper thread is started and lowered in the helper's finally block under
     * LOCK, so waitThreads keeps waiting until the helper has registered its worker.
     */
    private int startingThreads = 0;//the number of threads in their way to execute
    
    protected abstract void perform(KernelEvent e);
    
    /**
     * Reads the flag that stop sets for the calling worker, and the calling thread must have an
     * Environment; that holds inside perform and the MyRunnable loop. The worker loop does not end
     * on this flag, so perform sees a stop only by checking it.
     */
    protected boolean isStopping() {
        synchronized (LOCK) {
            Environment env = environment.get(Thread.currentThread());
            return env.stopping;
        }
    }
    
    public AsynchronousRule() {
        this.WAF = new HashMap<Item, Item>();
    }
    
    public void supportMultiThread(boolean supportMultiThread) {
        this.supportMultiThread = supportMultiThread;
    }
    
    public boolean supportMultiThread() {
        return this.supportMultiThread;
    }
    
    /**
     * Stores a clone of the event under the data's Item, in the slot for the given type. It then
     * registers this rule with the data for the original event in the default layer. Attaching the
     * same event under a second type gives it a combined type, such as FINALIZATION | ACTIVATION.
     */
    synchronized private void addImpl(Data data, KernelEvent e, int type) {
        KernelEvent event = (KernelEvent)e.clone();
        Item key = new Item(data);
        Item value = WAF.get(key);
        if(value == null) {
            value = key; //when there is no assign for data yet then value = key that is just created.
            WAF.put(key, value);
        }
        value.attach(type, event); 
        data.addRule(this, e, MetaRule.DEFAULT_LAYER);//attach this rule to the data for the event
    }

    /**
     * Add the FINALIZATION event. When the event is handled, the running executions of this rule are told to stop.
     * @param data the data to be attached
     * @param e the event to be attached
     */
    public void addFinalizationEvent(Data data, KernelEvent e) {
        addImpl(data, e, FINALIZATION);
    }
    
    
    /**
     * Add the ACTIVATION event. When the event is handled, this rule is performed asynchronously.
     * @param data the data to be attached
     * @param e the event to be attached
     */
    public void addActivationEvent(Data data, KernelEvent e) {
        addImpl(data, e, ACTIVATION);
        
    }
    
    /**
     * Add the WAIT event. When the event is handled, the caller waits until all executions of this rule are finished.
     * @param data the data to be attached
     * @param e the event to be attached
     */
    public void addWaitEvent(Data data, KernelEvent e) {
        addImpl(data, e, WAIT);
    }

    /**
     * The data an event is keyed by: its current data set when there is one, else its own data.
     * getType and the log messages both use it.
     */
    private Data getDataFromEvent(KernelEvent event) {
        DataSet ds = event.getCurrentDataSet();
        return (ds != null) ? ds : event.getData();
    }
    
    /**
     * True while the given flag is not fully set in blocking. doActivate uses it so that a worker
     * never blocks on TO_DO_START.
     */
    private boolean check(int flag) {
        synchronized (LOCK) {
            return (blocking & flag) != flag;
        }
    }
    
    /**
     * Blocks the caller until the flag clears. wait releases LOCK even when nested synchronized
     * blocks hold it, which lets the thread in doWait and the workers proceed. An interrupt is
     * swallowed and the wait goes on.
     */
    private void enter(int flag) {
        synchronized (LOCK) {
            while ((blocking & flag) == flag) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    
                }
            }
        }
    }
    
    private void set(int flag) {
        synchronized (LOCK) {
            blocking |= flag;
        }
    }

    /**
     * Clears the flag and wakes all waiters on LOCK, so threads parked in enter check it again.
     */
    private void clear(int flag) {
        synchronized (LOCK) {
            blocking = blocking & (~flag);
            LOCK.notifyAll();
        }
    }

    /**
     * Combined type of the event for its data, or 0 when nothing is attached there. For example,
     * an event attached once through addActivationEvent and once through addWaitEvent matches
     * slots 1 and 3 of the Item, giving 2 | 4 = 6.
     */
    final synchronized protected int getType(KernelEvent event) {
        Data data = getDataFromEvent(event);
        Item key = new Item(data);
        Item value = WAF.get(key);
        if(value==null) return 0;
        return value.getType(event);
    }

    private Thread createThread() {
        synchronized (LOCK) {
            // Every worker runs the same doRun object, and per-worker state lives in environment,
            // keyed by the thread. The priority is one step above the minimum.
            Thread thread = new Thread(TaskDecorator.getInstance().decorate(doRun));
            thread.setPriority(Thread.MIN_PRIORITY + 1);
            return thread;
        }
    }
    
    private void startInOtherThread(KernelEvent e) {
        synchronized (LOCK) {
            Thread thread = createThread();
            Environment env = new Environment();
            env.addActualEvent(e);
            // The entry is put in before start while LOCK is held, so the new thread's first
            // getNext, which also takes LOCK, finds its queue holding this event.
            environment.put(thread, env);
            thread.start();
        }
    }
    
    /**
     * Enqueues on the first worker that is neither stopping nor finished with its queue, and
     * starts a new worker only when there is none. A stopping worker is skipped, so after a
     * finalization the next activation starts a new thread, which waits in MyRunnable until the
     * old one ends.
     */
    private void startSingleThread(KernelEvent e) {
        synchronized (LOCK) {
            for(Environment env : environment.values()) {
                if(!env.stopping && !env.stopped) {
                    env.addActualEvent(e);
                    return;
                }
            }
            startInOtherThread(e);
        }
    }

    private void start(KernelEvent e) {
        synchronized (LOCK) {
            if(supportMultiThread()) {
                startInOtherThread(e);
            } else {
                startSingleThread(e);
            }
        }
    }
    
    /**
     * Marks every registered worker as stopping, including the caller's own. The result tells
     * whether the caller is one of them, and doStop does not use it.
     */
    private boolean stop() {
        synchronized (LOCK) {
            boolean suicide = false;
            Thread current = Thread.currentThread();
            for(Map.Entry<Thread, Environment> entry : environment.entrySet()) {
                Thread t = entry.getKey();
                suicide = suicide || (t == current);
                Environment env = entry.getValue();
                env.stopping = true;
            }
            return suicide;
        }
    }

    
    /**
     * Wait until all threads are finished
     */
    private void waitThreads() {
        synchronized (LOCK) {
            // Returns once no worker is registered and no helper thread is still starting one.
            // Worker removal and helper completion both notify LOCK.
            while(!environment.isEmpty() || startingThreads > 0) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
    
    private void doStop() {
        stop();
    }
    
    private void doActivate(final KernelEvent e) {
        synchronized (LOCK) {
            // The caller is a worker, so it must not wait in enter. The thread that set
            // TO_DO_START in doWait waits for all workers to end, this one included, so neither
            // would go on.
            if(environment.get(Thread.currentThread()) != null) {
                if(check(TO_DO_START)) {
                    start(e);
                } else {//start is blocked by TO_DO_START
                    // The start is handed to a helper thread that takes LOCK once the waiter
                    // releases it. The helper is not a worker, so it starts or feeds a worker
                    // without checking the flag.
                    Runnable target = new Runnable() {
                        @Override
                        public void run() {
                            synchronized (LOCK) {
                                try {
                                    start(e);
                                } finally {
                                    startingThreads--;
                                    LOCK.notifyAll();
                                }
                            }
                        }
                    };
                    // Counted before the helper starts, so a waiter in waitThreads cannot return
                    // before the new worker is registered.
                    startingThreads++;
                    new Thread(TaskDecorator.getInstance().decorate(target)).start();
                }
                return;
            }
            // Outside callers wait for a running doWait or doStopAndActivate to finish before they
            // start.
            enter(TO_DO_START);
            start(e);
        }
    }

    /**
     * Does stop and then activates
     * @param e the handled event
     */
    private void doStopAndActivate(final KernelEvent e) {
        synchronized (LOCK) {
            // From a worker, the stop and start run on a helper thread, counted in startingThreads
            // like the other helpers. The worker goes on without waiting for them.
            if(environment.get(Thread.currentThread()) != null) {
                Runnable target = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LOCK) {
                            try {
                                stop();
                                start(e);
                            } finally {
                                startingThreads--;
                                LOCK.notifyAll();
                            }
                        }
                    }
                };
                startingThreads++;
                new Thread(TaskDecorator.getInstance().decorate(target)).start();
                return;
            }
            // Holding TO_DO_START and LOCK across stop and start means the event goes to a fresh
            // worker, because startSingleThread skips the workers just marked stopping.
            enter(TO_DO_START);
            set(TO_DO_START);
            stop();
            start(e);
            clear(TO_DO_START);
        }
    }
    
    /**
     * Only an outside thread waits. A worker skips it, since its own entry stays in environment
     * until its loop ends and waitThreads would never return. Setting TO_DO_START makes outside
     * activations block in enter until the wait is over.
     */
    private void doWait() {
        synchronized (LOCK) {
            if(environment.get(Thread.currentThread()) == null) {//Not in the asynchronous rule
                set(TO_DO_START); //no new thread should be started
                waitThreads();
                clear(TO_DO_START);
            }
        }
    }
    
    /**
     * Does Activate and then Wait
     * @param e the handled event
     */
    private void doActivateAndWait(final KernelEvent e) {
        synchronized (LOCK) {
            // From a worker, only the start is done, on a helper thread, and the wait part is
            // dropped for the reason given in doWait.
            if(environment.get(Thread.currentThread()) != null) {
                Runnable target = new Runnable() {
                    @Override
                    public void run() {
                        synchronized(LOCK) {
                            try {
                                start(e);
                            } finally {
                                startingThreads--;
                                LOCK.notifyAll();
                            }
                        }
                    }
                };
                startingThreads++;
                new Thread(TaskDecorator.getInstance().decorate(target)).start();
                return;
            }
            //No need to call enter(TO_DO_START) here, since
            //doActivate calls enter method.
            doActivate(e);
            // Waits for the worker just started and for every other one.
            doWait();
        }
    }
    
    /**
     * Does Stop, Activate and then Wait
     * @param e the handled event
     */
    private void doStopActivateAndWait(final KernelEvent e) {
        synchronized (LOCK) {
            // From a worker, as in doActivateAndWait, only the stop and start are done, on a
            // helper thread, and the wait is dropped.
            if(environment.get(Thread.currentThread()) != null) {
                Runnable target = new Runnable() {
                    @Override
                    public void run() {
                        synchronized(LOCK) {
                            try {
                                stop();
                                start(e);
                            } finally {
                                startingThreads--;
                                LOCK.notifyAll();
                            }
                        }
                    }
                };
                startingThreads++;
                new Thread(TaskDecorator.getInstance().decorate(target)).start();
                return;
            }
            //No need to call enter(TO_DO_START) here, since
            //doStopAndActivate calls enter method.
            doStopAndActivate(e);
            doWait();
        }
    }
 
    @Override
    final protected void apply(final KernelEvent e) {
        // Dispatches on the combined type from getType. For example, an event attached with both
        // addFinalizationEvent and addActivationEvent gives 1 | 2 = 3 and runs doStopAndActivate.
        switch(getType(e)) {
            case FINALIZATION: 
                doStop();
                break;
            case ACTIVATION:
                doActivate(e);
                break;
            case FINALIZATION | ACTIVATION:
                doStopAndActivate(e);
                break;
            case WAIT:
                doWait();
                break;
            // Finalization with wait and no activation is only logged: no worker is stopped and
            // nothing waits.
            case FINALIZATION | WAIT:
                Logger.getLogger(getClass().getName()).log(Level.INFO, "The event {0} is simultaneously Finalization and Wait event attached to {1} in rule {2}", 
                    new Object[]{Integer.valueOf(e.getID()), getDataFromEvent(e), toString()});
                break;
            case ACTIVATION | WAIT:
                doActivateAndWait(e);
                break;
            case FINALIZATION | ACTIVATION | WAIT:
                doStopActivateAndWait(e);
                break;
            // Falls through to the default log unless the event is a DataVerify whose data has an
            // UNKNOWN error status.
            case 0:
                if(e instanceof DataVerify && 
                        e.getData() != null && e.getData().getErrorStatus() == Data.ErrorStatus.UNKNOWN) 
                {//if a user didn't attached the DataVerify to the rule then nothing to do.
                    break;
                }
            default:
                Logger.getLogger(getClass().getName()).log(Level.INFO, "Error in AsynchronousRule: it was possibly added with addRule(RuleInterface, EventId), not with addRule(AsynchronousRule, event),  event={0} rule {1} data {2}", new Object[] {e.getID(), getClass(), e.getData().getLongName()});
                break;
        }
    }

    
    /**
     * Per-worker state: the queue of events to perform, the event being performed, the status
     * flags, and the errors and warnings collected by setErrorLater and setWarningLater until they
     * are shown.
     */
    private class Environment {
        final private List<EnvErrItem> errors = new ArrayList();
        final private List<EnvErrItem> warnings = new ArrayList();
        /**
         * stop sets stopping, getNext sets stopped when the queue runs empty, and only a worker
         * started in single-thread mode sets running.
         */
        private boolean stopping = false;
        private boolean stopped = false;
        private boolean running = false;
        private KernelEvent actualEvent = null;
        final private List<KernelEvent> events = new ArrayList<KernelEvent>();

        void addActualEvent(KernelEvent e)
        {
            events.add(e);
        }

        KernelEvent getCurrentEvent()
        {
            return actualEvent;
        }
                        
        /**
         * Removes the head of the queue, returns it and records it as the current event. On an
         * empty queue the current event becomes null.
         */
        KernelEvent getNextEvent()
        {
            KernelEvent returnedEvent;
                            
            if (!events.isEmpty()) {               
                returnedEvent = events.get(0);
                actualEvent = null;
                events.remove(0);
            }               
            else {
                returnedEvent = null;
            }
            actualEvent = returnedEvent;
            return returnedEvent;
        }
        boolean hasNextEvent()
        {
            return !events.isEmpty();
        }

        public synchronized void setErrorLater(MessageDestination destination, String msg) {
            setErrorLater(destination, msg, "");
        }
        
        @SuppressWarnings("ThrowableInitCause")
        public synchronized void setErrorLater(MessageDestination destination, String msg, String helpURL) {
            errors.add(new EnvErrItem(destination,msg,helpURL));
        }
    
        public synchronized void setWarningLater(MessageDestination destination, String msg) {
            setWarningLater(destination, msg, "");
        }
        
        @SuppressWarnings("ThrowableInitCause")
        public synchronized void setWarningLater(MessageDestination destination, String msg, String helpURL) {
            warnings.add(new EnvErrItem(destination,msg,helpURL));
        }

        
        /**
         * Replays the collected messages through the rule's setError and setWarning, using the
         * overload without a help URL when that URL is empty. It then clears both lists, so each
         * message is shown once.
         */
        private synchronized void displyErrors() {
            for(EnvErrItem envErrItem : this.errors) {
                String s = envErrItem.helpURL;
                if (s.length() == 0)
                    AsynchronousRule.this.setError(envErrItem.destination, envErrItem.msg);
                else
                    AsynchronousRule.this.setError(envErrItem.destination, envErrItem.msg, s);
            }
            for(EnvErrItem envErrItem : this.warnings) {
                String s = envErrItem.helpURL;
                if (s.length() == 0)
                    AsynchronousRule.this.setWarning(envErrItem.destination, envErrItem.msg);
                else
                    AsynchronousRule.this.setWarning(envErrItem.destination, envErrItem.msg, s);
            }
            this.clearErrors();
        }
        
        private synchronized void clearErrors() {
            errors.clear();
            warnings.clear();
        }
    }

    private static class EnvErrItem{
        private final MessageDestination destination;
        private final String msg;
        private final String helpURL;
        
        public EnvErrItem (MessageDestination dest, String m, String h){
            this.destination = dest;
            this.msg = m;   
            this.helpURL=h;
        }
    } 
    
    /**
     * Shared by all worker threads, and it keeps no state of its own.
     */
    final private MyRunnable doRun = new MyRunnable();
    
    /**
     * Must be called under LOCK. Tells whether a worker other than the calling one is running.
     */
    private boolean isAnotherRunning() {
        // Compares by identity, so only the caller's own Environment is excluded. A caller without
        // one gets null here, and every running worker counts.
        Environment own = environment.get(Thread.currentThread());
        for(Environment env : environment.values()) {
            if(env != own && env.running) return true;
        }
        return false;
    }
    
    /**
     * The event the calling worker is performing, or null for a thread that is not a worker and
     * after the worker's queue has been drained.
     */
    protected KernelEvent getActualEvent() {
        synchronized (LOCK) {
            Thread thread = Thread.currentThread();
            
            Environment env = environment.get(thread);
            
            return (env == null) ? null :  env.getCurrentEvent();
        }
    }
    
    protected KernelEvent getNextEvent() {
        synchronized (LOCK) {
            Thread thread = Thread.currentThread();
            
            Environment env = environment.get(thread);
            
            return (env == null) ? null :  env.getNextEvent();
        }
    }
    
    /**
     * Takes the next event for the worker loop. Unlike getNextEvent, it marks the worker as
     * stopped when the queue is empty.
     */
    private KernelEvent getNext() {
        synchronized (LOCK) {
            Thread thread = Thread.currentThread();
            
            Environment env = environment.get(thread);
            
            if (env==null)
            {
                return null;
            }
            
            KernelEvent e = env.getNextEvent();
            if (e==null)
            {
                // Set under LOCK in the same step as the empty check. startSingleThread also holds
                // LOCK, so it cannot add an event to this queue after the loop has decided to end.
                env.stopped = true;
            }
            
            return e;
        }
    }
    
    /**
     * Discards the calling worker's queued events through getNextEvent, which leaves the current
     * event null. Unless another event is queued first, the worker loop then finds the queue empty
     * and ends.
     */
    protected void clearPendingEvents() {
        synchronized (LOCK) {
            KernelEvent e;
            while((e=getNextEvent()) != null) {
                //do nothing
            }
        }
    }
    
    /**
     * True when the calling worker has more queued events, and false for a thread without an
     * Environment.
     */
    protected boolean hasNextEvent() {
        synchronized (LOCK) {
            Thread thread = Thread.currentThread();
            
            Environment env = environment.get(thread);
            
          return (env == null) ? false :  env.hasNextEvent();
         }
    }
 
    private void displyErrors()
    {
        Environment env;
        
        synchronized (LOCK) {
            Thread thread = Thread.currentThread();
            
            env = environment.get(thread);
        }
        
        if (env!=null)
        {
            env.displyErrors();
        }
        
    }
   
    private void clearErrors()
    {
        Environment env;
        
        synchronized (LOCK) {
            Thread thread = Thread.currentThread();
            
            env = environment.get(thread);
        }
        
        if (env!=null)
        {
            env.clearErrors();
        }
        
    }
    
    /**
     * Stores the message in the calling worker's Environment, to be shown after the current
     * perform call. From a thread that is not a worker, the message is dropped. The Environment is
     * looked up under LOCK but filled under its own monitor.
     */
    public void setErrorLater(MessageDestination destination, String msg) {
        Environment env;
        
        synchronized (LOCK) {
            Thread thread = Thread.currentThread();
            
            env = environment.get(thread);
        }
        
        if (env!=null)
        {
            env.setErrorLater(destination, msg);
        }
        
    }
    
    public void setErrorLater(MessageDestination destination, String msg, String helpURL) {
        Environment env;
        
        synchronized (LOCK) {
            Thread thread = Thread.currentThread();
            
            env = environment.get(thread);
        }
        
        if (env!=null)
        {
            env.setErrorLater(destination, msg, helpURL);
        }
        
    }
    
    public void setWarningLater(MessageDestination destination, String msg) {
        Environment env;
        
        synchronized (LOCK) {
            Thread thread = Thread.currentThread();
            
            env = environment.get(thread);
        }
        
        if (env!=null)
        {
            env.setWarningLater(destination, msg);
        }
        
    }
    
    public void setWarningLater(MessageDestination destination, String msg, String helpURL) {
        Environment env;
        
        synchronized (LOCK) {
            Thread thread = Thread.currentThread();
            
            env = environment.get(thread);
        }
        
        if (env!=null)
        {
            env.setWarningLater(destination, msg, helpURL);
        }
        
    } 
    
    private class MyRunnable implements Runnable{
        @Override
        final public void run() {
            KernelEvent event;
            
            // In single-thread mode, a newly started thread waits until no other registered
            // worker is running, so at most one perform() runs at a time.
            if (!supportMultiThread())
            {
                // running is never reset. The worker's entry is removed at the end of run, and
                // that removal with notifyAll is what lets the next waiting worker in.
                synchronized (LOCK) {
                    while(AsynchronousRule.this.isAnotherRunning())
                    {
                        try {
                            LOCK.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    AsynchronousRule.this.environment.get(Thread.currentThread()).running = true;
                }
            }
            
            // Each pass takes LOCK only for getNext, so perform runs without the lock and other
            // threads can queue, stop or wait in the meantime.
            while((event=getNext()) != null) {//when there is no more events it stops the thread
                try {                    
                    AsynchronousRule.this.perform(event);
                }catch(Throwable e) {
                    Logger.getLogger(AsynchronousRule.class.getName()).log(Level.SEVERE, null, e);
                }finally{
                    synchronized (LOCK) {
                        // Held-back messages are shown only while the worker is not stopping;
                        // after a stop they stay in the Environment.
                        if(!AsynchronousRule.this.isStopping()) {
                            AsynchronousRule.this.displyErrors();
                        }
                    }
                }
            }
            synchronized (LOCK) {
                // Removing the entry and notifying wakes waitThreads and any single-thread worker
                // waiting in isAnotherRunning.
                AsynchronousRule.this.environment.remove(Thread.currentThread());
                LOCK.notifyAll();
            }
        
        
        }
    }
    
    @Override
    public void setMessage(MessageDestination dest, Message msg, KernelEvent e) {
        KernelEvent finalEvent = e;
        // When the event is this rule's own event and the message goes to a data field, the
        // message gets a new event built from EVENT_IMPOSSIBLE. Attached to it is each of the
        // rule's events that is an activation event on that field or on any of its parents.
        // Otherwise the event passes through unchanged.
        if(myEvent.equalsAll(e) && dest.getShadowSource() instanceof DataField) {
            finalEvent = new KernelEvent(EventConstants.EVENT_IMPOSSIBLE);
            
            Data data = (Data)dest.getShadowSource();
            Item key, value;
            
            // Walks up through getParent until null, so activation events attached to an enclosing
            // data also count.
            while (data!=null)
            {
                key = new Item(data);
                value = WAF.get(key);
                if (value != null)//This data has attached event
                {
                    final KernelEvent testedEvents[] = myEvent.getAllEvents();

                    for(int i = 0; i < testedEvents.length; i++) {
                        // Only the ACTIVATION bit matters, so an event typed 3 (finalization and
                        // activation) is included and one typed 4 is not.
                        if((value.getType(testedEvents[i]) & ACTIVATION) != 0) {
                            finalEvent.attach(new KernelEvent(testedEvents[i].getID()));
                        }
                    }
                }
                data = data.getParent();
            }
        }
        super.setMessage(dest, msg, finalEvent);
    }
    
    /**
     * Key and value type of WAF. Equality and hash follow the data, and the stored instance also
     * holds the attached events by type.
     */
    private static class Item {
        private Data data;
        /**
         * Slot type - 1, so FINALIZATION, ACTIVATION and WAIT use slots 0, 1 and 3.
         */
        private KernelEvent[] events = new KernelEvent[8];//indexed by type - 1

        private Item(Data data) {
            this.data = data;
        }
        
        /**
         * Stores a clone in the slot when it is empty, or passes the clone to attach of the event
         * already there.
         */
        synchronized private KernelEvent attach(int type, KernelEvent event) {
            int index = type - 1;
            KernelEvent e = events[index];
            event = (KernelEvent)event.clone();
            if(e == null) {
                events[index] = event;
                e = event;
            } else {
                e = e.attach(event);
            }
            return e;
        }
        
        /**
         * Each slot whose event includes the given one contributes its index plus one, rebuilding
         * the type bits. If slots 0 and 3 match, the result is 1 | 4 = 5.
         */
        private int getType(KernelEvent event) {
            int type = 0;
            for(int i = 0; i < events.length; i++) {
                if((events[i] != null) && events[i].hasEvent(event)) {
                    type |= (i + 1);
                }
            }
            return type;
        }

        @Override
        public int hashCode() {
            return (data == null) ? 0 : data.hashCode();
        }

        /**
         * Two Items are equal when both datas are null, are the same object, or are equal by
         * Data.equals. This matches hashCode, which uses 0 for null.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj instanceof Item) {
                Item item = (Item)obj;
                if(data == null) {
                    return item.data == null;
                }
                if(data == item.data) {
                    return true;
                }
                return data.equals(item.data);
            }
            return false;
        }
        
    }

}
