// Stand-in for the WebRTC library (no peer connection is ever made): waits that go on through interrupts.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    /** Waits for the latch; an interrupt is kept for the caller and the wait goes on. */
    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /** Runs the task on the handler's thread, ahead of what is queued there, and waits for it. */
    public static void invokeAtFrontUninterruptibly(Handler handler, final Runnable task) {
        if (handler.getLooper() == Looper.myLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        awaitUninterruptibly(done);
    }
}
