/*
 * Runs a connection test for a ChatClient. run shows a progress dialog, saves the owner's current
 * status listener in resultListener, installs itself in its place and calls connect. The
 * connection and dialog callbacks then close the connection, put the saved listener back when they
 * finish, and report a (state, phase) pair through onSetupChoice. If the first attempt fails or
 * the dialog resumes while state is still 0, finishTest records state 2 and retries once with
 * connection mode 2.
 */
package unnamed;

import com.quabedor.Quabedor;

class ConnectionTester implements DialogListener, ContactListener, Runnable {

    /**
     * 0 during the first attempt; finishTest sets it to 2 before the retry, which changes how
     * every callback reacts.
     */
    private int state;
    /**
     * Stays 0 until onResume sets it to 2; while state is non-zero, onConnected and
     * onConnectionFailed report only in phase 0.
     */
    private int phase;
    ContactListener resultListener;
    private final ChatClient owner;

    ConnectionTester(ChatClient owner) {
        this.owner = owner;
        this.state = 0;
        this.phase = 0;
    }

    public void run() {
        state = 0;

        try {
            ChatClient.getAppContext().showProgressDialog(1, null, null, "Test de votre connexion en cours, veuillez patienter...", this, null);
            resultListener = ChatClient.getStatusListenerOf(owner);
            ChatClient.setStatusListenerOf(owner, this);
            owner.connect();
        } catch (SecurityException e) {
            ChatClient.getAppContext().showProgressDialog(33, null, "Erreur", "Talkwave requiert votre autorisation pour se connecter à Internet.", ChatClient.getAppContext(), null);
        } catch (OutOfMemoryError e) {
            MainController.showOutOfMemory();
        }

    }

    private void restartTest() {
        try {
            // finishTest restores resultListener just before calling this, so it saves that same
            // listener again rather than this tester.
            resultListener = ChatClient.getStatusListenerOf(owner);
            if (state != 1) {
                ChatClient.setConnectionModeOf(owner, 2);
                
                ChatClient.setStatusListenerOf(owner, this);
                
                ChatClient.getAppContext().showProgressDialog(1, null, null, "Test de votre connexion en cours, veuillez patienter...", this, null);
                owner.connect();
            }
        } catch (OutOfMemoryError e) {
            MainController.showOutOfMemory();
        }

    }

    public void onEnter(int i) {
    }

    /**
     * Leaving the progress dialog quits the whole application.
     */
    public void onExit(int i) {
        Quabedor.exitApp();
    }

    /**
     * With state 0 this counts as a failed first attempt; after the retry it sets phase 2, hands
     * back the saved listener and reports (state, 2).
     */
    public void onResume(int i) {
        if (state == 0) {
            finishTest();
        } else {
            phase = 2;
            ChatClient.setStatusListenerOf(owner, resultListener);
            ChatClient.getAppContext().onSetupChoice(state, phase);
            owner.closeConnection();
        }
    }

    /**
     * The connection is only a probe, so it is closed on success too. A first-try success reports
     * (1, 0); a retry success reports (state, 1) only while phase is 0.
     */
    public void onConnected() {
        owner.closeConnection();

        if (state == 0) {
            ChatClient.getAppContext().onSetupChoice(1, 0);
        } else if (phase == 0) {
            ChatClient.getAppContext().onSetupChoice(state, 1);
        }

    }

    public void onConnectionChanged(boolean b) {
        // Any change in the connection ends the listener swap.
        ChatClient.setStatusListenerOf(owner, resultListener);
    }

    public void onConnectionFailed() {
        if (state == 0) {
            finishTest();
        } else if (phase == 0) {
            ChatClient.setStatusListenerOf(owner, resultListener);
            ChatClient.getAppContext().onSetupChoice(state, 2);
        }
    }

    /**
     * The order matters: the connection is closed and the busy and connected flags are cleared
     * before the retry reconnects.
     */
    private void finishTest() {
        owner.closeConnection();
        state = 2;
        ChatClient.setBusy(false);
        ChatClient.setConnectedOf(owner, false);
        ChatClient.setStatusListenerOf(owner, resultListener);
        ChatClient.getAppContext().onSetupChoice(2, 0);
        restartTest();

    }

    public void onPresenceReceived(PresenceMessage m) {
    }

    public void onContactsAdded(RosterContact[] c) {
    }

    public void onRosterReceived(RosterContact[] c) {
    }

    public void onStatusChanged(int i) {
    }

    public void onModeChanged(int i) {
    }
}
