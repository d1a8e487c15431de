/*
 * Lets one thread wait, for at most three seconds, until two signals arrive, using one shared
 * latch held by a singleton. newCountDownLatch arms a fresh latch of count two, countDown
 * decrements whichever latch is current, and await blocks on that latch and then clears it.
 */
package quasavo.com.pianolessons.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CountDownLatchUtil {
    private static final int PLAY_COUNT_DOWN_LATCH_NUM = 2;
    private static final int PLAY_COUNT_DOWN_LATCH_WAIT_TIME = 3;

    private volatile CountDownLatch mPlayCountDownLatch;

    private final Object mPlayCountDownLatchObject = new Object();

    private static CountDownLatchUtil mInstance = new CountDownLatchUtil();

    public static CountDownLatchUtil getInstance() {
        return mInstance;
    }

    /**
     * This is synchronized on this, like the clear in await's finally, so a latch armed during a
     * wait is never cleared by that wait. await holds a different lock while blocked, so arming a
     * new latch is not held up.
     */
    public synchronized void newCountDownLatch() {
        Logger.d("new CountDownLatch");
        mPlayCountDownLatch = new CountDownLatch(PLAY_COUNT_DOWN_LATCH_NUM);
    }

    public void countDown() {
        // Reading the field once keeps the null check and the countDown on the same latch even if
        // await clears the field meanwhile. A countDown with no latch only logs.
        CountDownLatch latch = mPlayCountDownLatch;
        if (latch != null) {
            latch.countDown();
        } else {
            Logger.e("CountDownLatch is null!");
        }
    }

    /**
     * Waits at most 3 seconds. A timeout or an interrupt returns like a full count, and either way
     * the latch waited on is cleared, unless newCountDownLatch has replaced it meanwhile. The lock
     * serializes concurrent awaits.
     */
    public void await() {
        CountDownLatch latch = null;
        try {
            Logger.d("CountDownLatch wait");
            synchronized (mPlayCountDownLatchObject) {
                latch = mPlayCountDownLatch;
                if (latch != null) {
                    latch.await(PLAY_COUNT_DOWN_LATCH_WAIT_TIME, TimeUnit.SECONDS);
                } else {
                    Logger.d("CountDownLatch no wait!");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                if (mPlayCountDownLatch == latch) {
                    mPlayCountDownLatch = null;
                }
            }
            Logger.d("CountDownLatch release");
        }
    }
}
