/*
 * Runs a background thread that takes XmlNode elements from a first-in, first-out queue and hands
 * each one to a ParserListener, first to onElement and then to onProgressChange. The constructor
 * starts the thread, so an element queued before setListener is called is removed from the queue
 * and dropped while the listener is null. Both enqueue and stopRunning wake the waiting thread by
 * notifying on the queue. onError and onFailure stop the loop before they forward the exception,
 * while onResult forwards its table without touching the queue.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class EventDispatcher
extends Thread {
    private ParserListener listener = null;
    private Vector queue = new Vector();
    private boolean running;

    public EventDispatcher() {
        start();
    }

    public void setListener(ParserListener listener) {
        this.listener = listener;
    }

    public void enqueue(XmlNode element) {
        Vector vector = this.queue;
        synchronized (vector) {
            this.queue.addElement(element);
            this.queue.notify();
        }
    }

    public void run() {
        try {
            this.running = true;
            while (this.running) {
                XmlNode element = null;
                Vector vector = this.queue;
                synchronized (vector) {
                    if (this.queue.size() > 0) {
                        element = (XmlNode)this.queue.elementAt(0);
                        this.queue.removeElementAt(0);
                    } else {
                        try {
                            // wait returns after enqueue or stopRunning notifies; the loop then
                            // checks running and the queue size again before it takes anything.
                            this.queue.wait();
                        }
                        catch (InterruptedException err) {}
                    }
                }
                // An element taken while no listener is set is skipped, not put back.
                if (element == null || this.listener == null) continue;
                this.listener.onElement(element);
                // onProgressChange receives the element's serialized byte length, after onElement.
                this.listener.onProgressChange(element.toBytes().length);
            }
        } catch (OutOfMemoryError e) {
            MainController.showOutOfMemory();
        }
    }

    public void stopRunning() {
        synchronized (this.queue) {
            this.running = false;
            this.queue.notify();
        }
    }

    public void onError(Exception err) {
        this.stopRunning();
        if (this.listener != null) {
            this.listener.onError(err);
        }
    }

    public void onFailure(Exception err) {
        this.stopRunning();
        if (this.listener != null) {
            this.listener.onFatalError(err);
        }
    }

    public void onResult(Hashtable element) {
        if (this.listener != null) {
            this.listener.onStartTag(element);
        }
    }
}
