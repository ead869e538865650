package torn.omea.net;

/**
 * Follows a file transfer: its progress, a cancel request and the failures of either side.
 */
public interface LargeTransferMonitor
{
    void transferProgress(long bytes);

    /**
     * Returning true asks for the transfer to be cancelled.
     */
    boolean askForCancel();

    void sourceFailed(Throwable e);

    void targetFailed(Throwable e);
}
