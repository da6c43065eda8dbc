/*
 * Snapshot of an event's historized table that shows either the current state (now mode) or the
 * state at a chosen time. Each mode change resolves the snapshot interval through TableManager,
 * then rebuilds every live view with the matching historized object. Snapshots in now mode are
 * registered with a shared background updater, which wakes when the earliest interval ends and
 * refreshes them so they move on to the next interval. time, interval and nowSnapshot are guarded
 * by this object's monitor, and views are rebuilt outside it.
 */
package so.kernel.core.aref;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.ArefObject;
import so.aref.DateInterval;
import so.kernel.core.Document;
import so.util.calendar.UnmutableDate;

/**
 * Реализация снимков.
 */
public class HTArefSnapshotObject  extends AbstractArefSnapshotObject implements ArefHTSnapshotObject {
    /**
     * One updater and its daemon thread serve all instances; both are created when the class is
     * initialized.
     */
    private static final SIDUpdate SID_UPDATER = new SIDUpdate();
    
    private UnmutableDate time;
    private DateInterval interval;
    private boolean nowSnapshot = false;
    
    public HTArefSnapshotObject(Document doc,String eventName) {
        super(doc,eventName);
    }

    @Override
    public ArefHTSnapshotObject getCopyInstance() {
        // The copy is a new snapshot with its own views and its own refresh registration. It takes
        // over only the mode and the time; its interval is resolved again by setNowTime or
        // setTime.
        HTArefSnapshotObject rval = new HTArefSnapshotObject(doc,eventName);
        if (nowSnapshot) {
            rval.setNowTime();
        } else if (time!=null) {
            rval.setTime(time);
        }
        return rval;
    }
    
    /**
     * True while an interval is known, that is, while TableManager returned a snapshot for the
     * current mode and time.
     */
    public boolean isCorrect() {
        synchronized (this) {
            return interval != null;
        }
    }
    
    public DateInterval getInterval() {
        synchronized (this) {
            return interval;
        }
    }
    
    @Override
    public Date getTime() {
        synchronized (this) {
            return time;
        }
    }

    @Override
    public boolean isNowSnapshot() {
        synchronized (this) {
            return nowSnapshot;
        }
    }
    
    @Override
    public boolean setNowTime() {
        DateInterval nInterval;
        synchronized (this) {
            // Already in now mode: no lookup and no view rebuild.
            if (nowSnapshot)
                return true;
            nInterval = TableManager.getSnapshotInterval(doc,eventName);
            // The call fails without changing state only when there is neither a current interval
            // nor a previous one. With a previous interval but no current one, now mode is still
            // entered with a null interval, the views are emptied, and false is returned.
            if (nInterval==null && interval==null)
                return false;
            interval = nInterval;
            nowSnapshot = true;
        }
        // Registration and the view rebuild happen after the lock is released; the updater
        // schedules its next wake-up from this interval's end.
        SID_UPDATER.add(this);
        updateView();
        return nInterval!=null;
    }
    
    @Override
    public boolean setTime(Date time) {
        DateInterval nInterval = null;
        boolean wasNow = false;
        synchronized (this) {
            if (time==null){
                // A null time clears the time. If the snapshot is already outside now mode with no
                // time, nothing changes and true is returned.
                if (!nowSnapshot && this.time==null)
                    return true;
            } else {
                nInterval = TableManager.getSnapshotInterval(doc,eventName,time);
                // No snapshot exists at this time: the call fails only if there was no interval
                // before. Otherwise the time is stored with a null interval, the views are
                // emptied, and false is returned.
                if (nInterval==null){
                    if (interval==null)
                        return false;
                } else {
                    // Outside now mode the same interval means the same snapshot, so views are not
                    // rebuilt; the stored time is not updated.
                    if (!nowSnapshot && nInterval.equals(interval))
                        return true;
                }
            }
            // For a null time, nInterval stays null, so cleanTime clears the interval, empties the
            // views and returns false whenever it changes anything.
            this.time = time!=null ? new UnmutableDate(time) : null;
            interval = nInterval;
            wasNow = nowSnapshot;
            nowSnapshot = false;
        }
        // Leaving now mode unregisters the snapshot from the updater, after the lock is released.
        if (wasNow)
            SID_UPDATER.remove(this);
        updateView();
        return nInterval!=null;
    }
    
    public void cleanTime(){
        setTime((Date)null);
    }
    
    /**
     * @see RefreshListener#refresh() 
     */
    @Override
    public void refresh() {
        // Re-resolves the interval for the current mode and rebuilds the views. It returns without
        // an update only when both the old and the new interval are null. Outside now mode with no
        // time, nothing is looked up, the interval becomes null, and the views are still rebuilt.
        DateInterval nInterval = null;
        synchronized (this) {
            if (nowSnapshot) {
                nInterval = TableManager.getSnapshotInterval(doc,eventName);
                if (nInterval==null && interval==null)
                    return;
            } else if (time!=null) {
                nInterval = TableManager.getSnapshotInterval(doc,eventName,time);
                if (nInterval==null && interval==null)
                    return;
            }
            interval = nInterval;
        }
        super.refresh();
    }
    
    @Override
    protected void updateView(ArefSnapshotViewObject viewObject) {
        // The cast holds because createViewObject creates only HTArefSnapshotViewObject instances.
        HTArefSnapshotViewObject ht = (HTArefSnapshotViewObject)viewObject;
        DateInterval curInterval;
        boolean curNow;
        UnmutableDate curTime;
        // The state is copied under the lock so that the TableManager calls below run without it,
        // yet see one consistent mode, time and interval.
        synchronized (this) {
            curInterval = interval;
            curNow = nowSnapshot;
            curTime = time;
        }
        if (curInterval==null)
            ht.setArefObject(null);
        else {
            if (!curNow){
                // Time mode asks for the object at the stored time; now mode asks for the current
                // one.
                ArefObject aref = TableManager.getHistorizeObject(doc,eventName,curTime,viewObject.getSortedColumn());
                ht.setArefObject(aref);
            } else {
                ArefObject aref = TableManager.getHistorizeObject(doc,eventName,viewObject.getSortedColumn());
                ht.setArefObject(aref);
            }
        }
    }
    
    @Override
    protected ArefSnapshotViewObject createViewObject(int sortColumn) {
        // The view first gets the current historized object, so its model is built with that
        // object's columns. updateView then swaps in the object that matches the current mode and
        // time.
        Properties substitute = TableManager.getSubstitute(doc,eventName,true);
        HTArefSnapshotViewObject rval = new HTArefSnapshotViewObject(sortColumn,substitute);
        ArefObject aref = TableManager.getHistorizeObject(doc,eventName,rval.getSortedColumn());
        rval.setArefObject(aref);
        updateView(rval);
        return rval;
    }

    /**
     * Фоновое обновление текущих снимков по окончании их интервала.
     */
    private static class SIDUpdate implements Runnable {
        /**
         * Snapshots are weak keys, so a snapshot its users have dropped leaves the schedule
         * without an explicit remove; the Boolean values carry no meaning.
         */
        private final Map<HTArefSnapshotObject,Boolean> items = new WeakHashMap<HTArefSnapshotObject, Boolean>();
        /**
         * The earliest moment at which a registered snapshot needs checking; null means nothing is
         * scheduled and the thread waits until add is called.
         */
        private Date nextTime = null;
        
        SIDUpdate() {
            Thread thread = new Thread(this,"Update ARef SID");
            thread.setDaemon(true);
            thread.start();
        }

        private void add(HTArefSnapshotObject so1) {
            synchronized (this) {
                items.put(so1, Boolean.TRUE);
                // Registering moves the wake-up time earlier when this snapshot is due sooner.
                setNextTime(minDate(nextTime, so1));
            }
        }

        private void remove(HTArefSnapshotObject so1) {
            synchronized (this) {
                // A snapshot that has meanwhile returned to now mode stays registered.
                if (!so1.isNowSnapshot())
                    items.remove(so1);
            }
        }

        private void setNextTime(Date aNextTime) {
            synchronized (this) {
                // Only moves nextTime earlier, or sets it when unset, and wakes the thread so it
                // recomputes its wait. For example, with nextTime at 5000 ms, 3000 is taken and
                // notified, while 7000 or null is ignored.
                if (nextTime == null
                        || (aNextTime!=null && aNextTime.before(nextTime))) {
                    nextTime = aNextTime;
                    notifyAll();
                }
            }
        }
        
        private Date next() {
            synchronized (this) {
                while (nextTime == null) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(HTArefSnapshotObject.class.getName()).log(Level.FINER, "THROWN", ex);
                    }
                }
                // Waits until 2 ms past nextTime. A notifyAll from setNextTime cuts the wait
                // short, and process then recomputes the schedule; only snapshots whose interval
                // has really ended are refreshed.
                long time = nextTime.getTime() - System.currentTimeMillis();
                // A moment already in the past gives a negative delay, so the method returns
                // without waiting.
                if (time > -1) {
                    try {
                        wait(time + 2);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(HTArefSnapshotObject.class.getName()).log(Level.FINER, "THROWN", ex);
                    }
                }
                return nextTime;
            }
        }
        
        /**
         * Due when the interval has ended by now (end <= current millis), or when there is no
         * interval at all; an interval without an end is never due.
         */
        private boolean needToUpdate(HTArefSnapshotObject so1) {
            DateInterval di = so1.getInterval();
            if (di!=null) {
                Date end = di.getEnd();
                if (end!=null)
                    return end.getTime()<=System.currentTimeMillis();
            } else
                return true;
            return false;
        }
        
        /**
         * Returns the earlier of minDate and this snapshot's interval end. For example, minDate
         * 5000 and end 3000 give 3000. A snapshot without an interval is rechecked 60 s from now.
         * A null end leaves minDate as it is, and if minDate is also null the result is null.
         */
        private Date minDate(Date minDate,HTArefSnapshotObject so1) {
            Date end;
            DateInterval di = so1.getInterval();
            if (di!=null)
                end = di.getEnd();
            else
                end = new Date(System.currentTimeMillis()+60000);
            return minDate!=null && (end==null || !end.before(minDate)) ?
                minDate : end;
        }
        
        private void process(Date time) {
            List<HTArefSnapshotObject> toBeUpdated = new ArrayList<HTArefSnapshotObject>();
            Date minDate = null;
            synchronized (this) {
                if (time.before(nextTime))
                    return;
                // The schedule is rebuilt from scratch out of the remaining snapshots, so dropped
                // or finished ones no longer hold it.
                nextTime = null;
                Iterator<Map.Entry<HTArefSnapshotObject, Boolean>> it = items.entrySet().iterator();
                HTArefSnapshotObject so1;
                while (it.hasNext()) {
                    Map.Entry<HTArefSnapshotObject, Boolean> entry = it.next();
                    so1 = entry.getKey();
                    if (so1==null)
                        continue;
                    // Snapshots that have left now mode are dropped here as well.
                    if (!so1.isNowSnapshot()) {
                        it.remove();
                        continue;
                    } else {
                        if (needToUpdate(so1))
                            toBeUpdated.add(so1);
                        else
                            minDate = minDate(minDate,so1);
                    }
                }
            }
            // Refreshes run outside the updater's lock, because refresh takes each snapshot's lock
            // and calls TableManager. A snapshot still in now mode afterwards is rescheduled from
            // its new interval.
            for (HTArefSnapshotObject so1:toBeUpdated) {
                so1.refresh();
                if (so1.isNowSnapshot())
                    minDate = minDate(minDate,so1);
            }
            // If nothing is left, minDate is null; with nextTime already cleared, nextTime stays
            // null and next() waits for add.
            setNextTime(minDate);
        }
        
        @Override
        public void run() {
            Date time;
            // Never ends; a daemon thread, so it does not keep the process alive.
            while (true) {
                time = next();
                if (time!=null)
                    process(time);
            }
        }
    }
}
