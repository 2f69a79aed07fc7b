package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

/**
 * Videocapture object. Can grab VideoControl's snapshots, record audio and
 * also used for playing audio
 */
public class MediaCapture implements Runnable
{

    /**
     * Stream over the media buffer being sent
     */
    private InputStream is;
    /**
     * Owner object. Used to reference the global application object.
     */
    private MainController owner;
    /**
     * "True" if the component is running or else "False" if it's not.
     */
    private boolean running = true;
    /**
     * Media buffer to be sent
     */
    private byte[] bMedia;

    /**
     * Player object
     */
    private Player recPlayer;
    /**
     * Audio recording buffer
     */
    private ByteArrayOutputStream baos;
    /**
     * Time (msecs) while recording audio
     */
    private int timeout;
    /**
     * Video control component
     */
    private VideoControl vcSnapshot;
    /**
     * Target response listener for the operation result
     */
    private ResponseListener rlr;
    /**
     * Internal operation mode: 5 plays a stream, 6 takes a snapshot, 7 records audio.
     */
    private int opmode;
    /**
     * Global busy flag. Is TRUE while multimedia operation is in progress.
     */
    private boolean busy = false;
    /**
     * Record control object
     */
    private RecordControl rctrl;
    /**
     * Recording stopped (timeout) flag.
     */
    private boolean stopped = false;

    /**
     * Creates a new instance of the MediaCapture class
     *
     * @param rlr the "callback" target for the operation result
     */
    public MediaCapture(ResponseListener rlr)
    {
        this.rlr = rlr;
    }

    /**
     * Takes a snapshot of the VideoControl device
     *
     * @param vcSnapshot the VideoControl handler input object
     */
    public void startSnapshot(VideoControl vcSnapshot)
    {
        // Set before startWorker, and startWorker can block while a previous operation is busy; a
        // second start call meanwhile overwrites opmode before the earlier worker reads it.
        opmode = 6;
        this.vcSnapshot = vcSnapshot;
        startWorker();
    }

    /**
     * Plays specified stream
     *
     * @param data media buffer to be played
     */
    public void startPlayback(byte[] data)
    {
        // The buffer is read by playStream on the worker thread and set to null in its finally
        // block, so each playback needs its own call with fresh data.
        bMedia = data;
        opmode = 5;
        // Re-arms playback after setRunning(false) stopped an earlier stream; without it the read
        // loop would exit at once.
        running = true;
        startWorker();
    }

    /**
     * Records audio stream through microphone
     *
     * @param timeout specified timeout for recording the stream, in milliseconds
     */
    public void startRecording(int timeout)
    {
        opmode = 7;
        this.timeout = timeout;
        // Cleared so that a stop request from an earlier recording does not suppress
        // finishRecording for this one.
        stopped = false;
        startWorker();
    }
    
    /**
     * Wait until the current operation are finished, and then start replay media stream
     */
    private void startWorker()
    {
        // Polls every 100 ms on the caller's thread until the current worker clears busy, so the
        // caller blocks for as long as the running operation takes.
        for (;;)
        {
            boolean isRunning;

            synchronized (this)
            {
                // grab the value quickly and release
                isRunning = busy;
            }

            if (isRunning)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
            else
            {
                break;
            }
        }
        // Invoke thread
        new Thread(this).start();
    }

    /**
     * Thread runnable implementation. Calls internal processing operations
     * according to internal mode of operation.
     *
     * @see #opmode
     */
    public void run()
    {
        // Set inside the worker thread, so a second start call made before this runs can pass the
        // busy check and launch a parallel worker.
        synchronized (this)
        {
            // grab the lock
            busy = true;
        }
        try
        {
            try
            {
                // Mode codes: 5 plays, 6 takes a snapshot, 7 records; any other value makes the
                // worker return at once.
                switch (opmode)
                {
                    case 5:
                        playStream();
                        break;
                    case 6:
                        takeSnapshot();
                        break;
                    case 7:
                        recordAudio();
                        break;
                    default:
                        break;
                }
            }
            catch (OutOfMemoryError err)
            {
                MainController.showOutOfMemory();
            }
        }
        finally
        {
            // Cleared in finally so an exception escaping an operation does not leave startWorker
            // polling forever.
            synchronized (this)
            {
                // make sure to release the lock on exit
                busy = false;
            }
        }
    }

    /**
     * Records audio stream through microphone
     */
    private synchronized void recordAudio()
    {
        try
        {
            String rec_encoding = MediaPlayerHelper.getExtensionForType(MainController.getInstance().getInputText());
            // With no encoding for the capture type, the plain capture locator is used and the
            // device picks its default format.
            recPlayer = Manager.createPlayer("capture://audio" + (rec_encoding != null ? "?encoding=" + rec_encoding : ""));
            recPlayer.realize();
            recPlayer.start();

            rctrl = (RecordControl) recPlayer.getControl("RecordControl");
            try
            {
                // Some implementations reject this limit; the failure is ignored and recording
                // goes on with the device's own limit.
                rctrl.setRecordSizeLimit(Integer.MAX_VALUE);
            }
            catch (Exception ignore)
            {
            }
            baos = new ByteArrayOutputStream();
            rctrl.setRecordStream(baos);
            rctrl.startRecord();
            // Blocks here for timeout plus 500 ms; the extra half second lets a timed stop close
            // the player first. A notify from stopRecording or wakeUp ends the wait early.
            MainController.getInstance().onRecordingStarted();

            // With a timeout of zero or less the method returns right after starting; the
            // recording then ends only through stopRecording or finishRecording.
            if (timeout > 0)
            {
                try
                {
                    // just an extra time to enable player closing
                    MediaCapture.this.wait(timeout + 500);
                }
                catch (InterruptedException e)
                {
                }
                // if not stopped explicitly during the wait, finish the recording
                if (!stopped)
                {
                    finishRecording();
                }
            }
        }
        catch (IOException e)
        {
            if (rlr != null)
            {
                rlr.onErrorRetry(e, true);
            }
        }
        catch (MediaException e)
        {
            if (rlr != null)
            {
                rlr.onErrorRetry(e, true);
            }
        }
        catch (SecurityException e)
        {
            if (rlr != null)
            {
                rlr.onErrorRetry(e, true);
            }
        }
    }

    /**
     * Wakes up the waiting recording thread.
     */
    public synchronized void wakeUp()
    {
        notify();
    }

    /**
     * Stops recording and closes the player.
     * This method is called when the user explicitly finishes recording.
     */
    public synchronized void stopRecording()
    {
        stopped = true;
        notify();
        closePlayer();
    }

    /**
     * Finish the audiorecord thread
     */
    public void finishRecording()
    {

        MainController.getInstance().stopDialogProgress();
        long duration = MainController.getInstance().getLastActivity();
        // Reported duration is at least 1000 ms; a 300 ms recording is reported as 1000.
        if (duration < 1000)
        {
            duration = 1000;
        }
        try
        {
            if (rctrl != null)
            {
                rctrl.commit();
            }
            if (rlr != null)
            {
                // baos is set only once recordAudio has reached setRecordStream.
                rlr.onDataProgress(baos.toByteArray(), duration);
            }
        }
        catch (IOException e)
        {
            if (rlr != null)
            {
                rlr.onErrorRetry(e, true);
            }
        }
        closePlayer();
    }

    /**
     * Close the media player
     */
    public void closePlayer()
    {
        if (recPlayer != null)
        {
            try
            {
                // Take care of state as well
                if (recPlayer.getState() != Player.CLOSED)
                {
                    recPlayer.stop();
                }
            }
            catch (MediaException e)
            {
                // Ignore at this point
            }
            recPlayer.close();
        }
    }

    /**
     * Takes a snapshot of VideoControl object. Notifies {@link ResponseListener}
     * with image data.
     */
    private void takeSnapshot()
    {
        try
        {
            if (vcSnapshot != null)
            {
                // An empty format is replaced with a default snapshot encoding; a null format is
                // passed on as is, which leaves the device's default encoding in use.
                String encoding = owner.getDefaultEntry().cameraEncoding;
                if (encoding != null && encoding.equals(""))
                {
                    encoding = "encoding=" + MediaPlayerHelper.getSnapshotEncoding();
                }
                // owner must be set through setOwner before a snapshot is taken, or this method
                // fails with a NullPointerException.
                byte[] photoData = vcSnapshot.getSnapshot(encoding);
                if (rlr != null)
                {
                    rlr.onData(photoData);
                }
            }
        }
        catch (MediaException e)
        {
            if (rlr != null)
            {
                rlr.onError(e);
            }
        }
        catch (SecurityException e)
        {
            if (rlr != null)
            {
                rlr.onError(e);
            }
        }
    }

    /**
     * Sets the owner for this class
     *
     * @param owner the object class that owns this class
     */
    public void setOwner(MainController owner)
    {
        this.owner = owner;
    }

    /**
     * Cleared to stop a running playback after its current chunk; startPlayback sets it back to
     * true.
     */
    public void setRunning(boolean isRunning)
    {
        this.running = isRunning;
    }

    /**
     * Sends the media buffer to the owner in Base64 encoded chunks of up to 4096 bytes
     */
    private void playStream()
    {
        try
        {
			boolean abort=false;
            long contentLength = 0;
            int totalBytes = 0;
			int bytesReceived;
			boolean appSent = false;

            // A stream left from an earlier playback is closed and replaced, so every playback
            // starts from offset zero of the new buffer.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception e)
                {
                    // ignore
                }
                is = null;
            }
            if (is == null)
            {
                is = new DataInputStream(new ByteArrayInputStream(bMedia));
                contentLength = bMedia.length;
            }
            if (is != null)
            {
				bytesReceived= -1;
				
                while (!abort && running)
                {
                    byte[] bd;
                    int offset = 0;
					
					// get free buffer size
                    if (contentLength - totalBytes >= 4096)
                    {
                        bd = new byte[4096];
                    }
                    else
                    {
                        bd = new byte[(int) (contentLength - totalBytes)];
                    }
                    if (is != null)
                    {
                        // Locked because closeStream may close the same stream from another
                        // thread.
                        synchronized (is)
                        {
                            bytesReceived = is.read(bd);
							if (bytesReceived > 0)							
							{
								totalBytes += bytesReceived;
							}
                        }
                    }
					
                    // abort when the thread is set not running
                    if (running)
                    {
                        // A short read would still send the whole buffer, including any unfilled
                        // bytes at its end.
                        if (bd != null && bd.length > 0)
                        {
                            String toSend = Base64.encode(bd);
                            boolean rc = false;
                            do
                            {
                                rc = owner.queuePacket(toSend);
                                if (rc)
                                {
									// wakeTransferWorker fires only once per playback, after the first
									// chunk is accepted.
									if (!appSent)
									{
										appSent = true;
										owner.wakeTransferWorker();
									}
                                }
								else
								{
									try
									{
										Thread.sleep(50);
									}
									catch (InterruptedException ignore)
									{}
								}
                            }
                            while (!rc);
                        }
                    }
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException ignore)
					{}
                    // A read of 0 or -1 ends playback, so the final empty buffer, not the last
                    // data chunk, triggers onComplete.
                    if (bytesReceived <= 0)
                    {
                        abort = true;
                        if (rlr != null)
                        {
							rlr.onComplete();
                        }
                    }
					bd = null;
                }
            }
            else
            {
                if (rlr != null)
                {
                    rlr.onComplete();
                }
            }
        }
        catch (IOException e)
        {
            if (rlr != null)
            {
				rlr.onError(e);
            }
        }
        catch (SecurityException e)
        {
            if (rlr != null)
            {
				rlr.onError(e);
            }
        }
        finally
        {
            bMedia = null;
        }
    }
    
    public void closeStream()
    {
        if (is != null)
        {
            try
            {
                is.close();
                is = null;
            }
            catch (IOException ignore)
            {
            }
        }
    }
}
