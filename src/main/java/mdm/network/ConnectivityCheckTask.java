/*
 * Runs the server reachability probe through the task base class and hands the boolean to a
 * listener. mExecuting marks a run in progress: startIfIdle sets it before execute, and
 * onPostExecute or onCancelled clears it.
 */
package mdm.network;

import android.content.Context;

import tasks.AsyncTask;

public class ConnectivityCheckTask extends AsyncTask<Void, Void, Boolean> {

    private final ConnectivityListener mConnectivityListener;
    private final Context mContext;
    private boolean mExecuting;

    public interface ConnectivityListener {

        void onResult(boolean result);
    }

    public ConnectivityCheckTask(Context context, ConnectivityListener listener) {
        mConnectivityListener = listener;
        mContext = context;
        mExecuting = false;
    }

    /**
     * Exceptions reported here are dropped, and this method leaves mExecuting unchanged.
     */
    @Override
    protected void onException(Exception exception) {
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mExecuting = false;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Without a context the network check is skipped and false is returned.
        if (mContext == null) {
            return Boolean.FALSE;
        }
        this.mExecuting = true;
        return ConnectionHelper.isServerReachable(mContext);
    }

    public void startIfIdle() {
        if (!mExecuting) {
            // Set here, on the calling thread, so a second call before the worker starts finds it busy.
            mExecuting = true;
            execute();
        }
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        super.onPostExecute(bool);
        if (mConnectivityListener != null) {
            ConnectivityListener connectivityListener = mConnectivityListener;
            connectivityListener.onResult(bool);
        }
        this.mExecuting = false;
    }
}
