/*
 * Runs whole-page loads on background daemon threads. addToLoad queues a (table, page) item,
 * skipping one already queued or in progress, and starts a new worker when every existing worker
 * is busy and there are fewer than MAX_THREAD; workers take items in arrival order and call
 * Loader.loadWholePage. All shared lists and the counter are guarded by LOCK.
 */
package so.kernel.core.db.fs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.db.Page;

final class LoadThread implements Runnable {

    private static final Object LOCK = new Object();
    private static int count=0;
    private static final List<Runnable> threads = new ArrayList<Runnable>();

    private static final int MIN_THREAD=3;
    private static final int MAX_THREAD=6;

    private static final List<Item> queue = new ArrayList<Item>();
    private static final List<Item> processing = new ArrayList<Item>();

    private final Thread thread;

    LoadThread(){
        // Constructed only from addToLoad while LOCK is held, which is what guards threads and
        // count here.
        threads.add(this);
        Thread t= new Thread(this, "DBLoadThread "+(++count));
        thread=t;
        t.setDaemon(true);
        t.start();
    }

    private Item get() {
        synchronized(LOCK) {
            while(queue.isEmpty()) {
                try {
                    // An interrupt is only logged; the worker goes on waiting for work.
                    LOCK.wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(LoadThread.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            Item item = queue.remove(0);
            // Moved to processing before the lock is released, so addToLoad sees the item as taken
            // and does not queue it again.
            processing.add(item);
            return item;
        }
    }

    @Override
    public void run() {
        boolean closed=false;
        while(!closed) {
            Item item = get();
            try {
                Loader.loadWholePage(item.table, item.page);
            } catch (IOException ex) {
                Logger.getLogger(LoadThread.class.getName()).log(Level.SEVERE, null, ex);
            }catch(Throwable ex){
                Logger.getLogger(LoadThread.class.getName()).log(Level.SEVERE,null,ex);
            }finally{
                synchronized(LOCK) {
                    processing.remove(item);
                    // A worker retires only when nothing is queued and more than MIN_THREAD
                    // workers, itself included, are idle: with 5 workers of which 1 is still
                    // processing, 4 are idle, 4 > 3, so this one exits and 3 idle workers remain.
                    if(queue.isEmpty()&&threads.size()-processing.size()>MIN_THREAD) {
                        closed=true;
                        threads.remove(this);
                    }
                }
            }
        }
    }

    static boolean isLoadThread() {
        synchronized(LOCK) {
            for(Runnable r:threads) {
                if(((LoadThread)r).thread==Thread.currentThread()) return true;
            }
            return false;
        }
    }

    static void addToLoad(FSTable table,Page page) {
        Item item = new Item(table,page);
        synchronized (LOCK) {
            if(queue.contains(item)||processing.contains(item)) return;
            // The first call finds 0 == 0 and starts a worker; after that a worker is added only
            // when all existing ones are busy.
            if(processing.size()==threads.size()&&threads.size()<MAX_THREAD){
                new LoadThread();
            }
            queue.add(item);         
            LOCK.notifyAll();
        }
    }

    private static final class Item {
        private final FSTable table;
        private final Page page;
        private final int hashcode;
        Item(FSTable table,Page page) {
            this.table=table;
            this.page=page;
            int h=table.getRealName().hashCode();
            // Consistent with equals, which compares only the table's real name and the page's
            // start row.
            h^=page.getStartRow();
            this.hashcode=h;
        }
        @Override
        public int hashCode() {
            return hashcode;
        }
        @Override
        public boolean equals(Object obj) {
            if(obj instanceof Item) {
                Item other = (Item)obj;
                return other.table.getRealName().equals(table.getRealName())&&other.page.getStartRow()==page.getStartRow();
            }else {
                return false;
            }
        }
    }
}
