/*
 * Runs or rejects one socket task through subclass hooks and lets other threads wait for it to
 * end. run and reject each call their hook, then, even if it throws, set the finished flag under
 * this object's monitor and wake all waiters. waitToFinish waits on that monitor until the flag is
 * set; interrupts are swallowed and waiting goes on.
 */
package so.kernel.core;

import java.net.Socket;
import java.util.concurrent.TimeUnit;

import so.rmi.transport.Handler;
import so.util.SystemTime;

/**
 * Per thread handler.
 */
public abstract class KTLHandler implements Handler {
    /**
     * true once run or reject has completed.
     */
    private boolean finished = false;
    
    protected KTLHandler(){}
    
    protected abstract void implRun(Socket socket);
    protected abstract void implReject();
    
    public synchronized boolean isFinished() {
        return this.finished;
    }
    
    public synchronized void waitToFinish() {
        while (!this.finished) try {
            this.wait();
        } catch (InterruptedException ex) {}
    }
    
    public synchronized boolean waitToFinish(long timeout) {
        if (timeout < 0L) {
            throw new IllegalArgumentException(
                      "The timeout must be >= 0");
        }
        // Zero means no limit: waits until finished and returns true.
        if (timeout <= 0L) {
            this.waitToFinish();
            return true;
        }
        
        // The deadline is measured in nanoseconds from entry. Each pass waits the time left,
        // rounded down to milliseconds plus one (1.5 ms left waits 2 ms), so rounding does not cut
        // the wait short. Returns false once the deadline has passed.
        final long tt   = TimeUnit.MILLISECONDS.toNanos(timeout);
        final long t1   = SystemTime.currentNanoTime();

        long      t_t   = timeout;  // delta time we wait
        while (!this.finished) try {
            long t2 = SystemTime.currentNanoTime();
            t_t = t2 - t1;  // elapsed time
            if (t_t < tt) {
                t_t = TimeUnit.NANOSECONDS.toMillis(tt - t_t) + 1L;
                this.wait(t_t);
            } else return false;
        } catch (InterruptedException ex) {}
        return true;
    }
    
    public final void run(Socket sock) {
        try {
            this.implRun(sock);
        } finally {
            synchronized(this){
                this.finished = true;
                this.notifyAll();
            }
        }
    }  
    
    public final void reject() {
        try {
            this.implReject();
        } finally {
            synchronized(this){
                this.finished = true;
                this.notifyAll();
            }
        }
    }
}
