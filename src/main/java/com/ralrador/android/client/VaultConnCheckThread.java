/*
 * Background loop that pings the vault client's server status on its first pass and then every
 * 45th pass, sleeping one second per pass. It runs until stopThread sets the volatile flag that
 * run checks on each pass.
 */
package com.ralrador.android.client;

public class VaultConnCheckThread extends Thread {
    private static final int INTERVAL = 45;
    private static final int SLEEP_INTERVAL = 1000;
    private volatile boolean mStop;

    public VaultConnCheckThread() {
        super();
        mStop = false;
    }

    public void stopThread() {
        mStop = true;
    }

    public boolean isRunning() {
        return !mStop;
    }

    public void run() {
        int count = 0;
        while (mStop == false) {
            try {
                // Ping the server once every INTERVAL iterations
                if (count == 0) {
                    if (GlobalHelper.getVaultClient() != null
                            && GlobalHelper.getVaultClient().getServerStatus() != null) {
                        GlobalHelper.getVaultClient().getServerStatus().pingServer();
                    }
                }
            } catch (Exception e) {
                // ping failures are ignored
            }

            try {
                Thread.sleep(SLEEP_INTERVAL);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            ++count;
            // count cycles through 0..44, so with the 1000 ms sleep a ping happens about every 45
            // seconds.
            count = count % INTERVAL;
        }
    }
}
