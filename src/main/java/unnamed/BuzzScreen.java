/*
 * A screen where the user picks a buzz message for one roster contact, sends it through the
 * network manager and then reports the result. resetContent builds a choice list whose items
 * depend on whether the profile store is active. onLeftSoftkey shows a progress dialog, registers
 * the screen as message listener and sends the chosen text and type. onStanza handles the reply
 * iq: status 3 marks the buzz pending and confirms it, status 4 turns the error type and condition
 * into a French message. The confirmation dialog then calls back into onEnter, onResume or onExit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BuzzScreen extends BaseScreen implements DialogListener, StanzaListener
{
    private RosterContact contact;
    private ChoiceList choiceList;
    /**
     * Set true on a success reply and false on an error reply; onEnter reads it to decide whether
     * to show the next view before popping this screen.
     */
    private boolean buzzPending;
    
    public BuzzScreen(RosterContact contact_)
    {
        buzzPending = false;
        contact     = contact_;
        initScreen();
    }
    
    private void initScreen()
    {
        hintVisible = true;
    }
    
    public void resetContent()
    {
        // The title is cut to the screen width using the softkey font.
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Buzz-"+contact.displayName+""));
        choiceList = new ChoiceList(screenWidth, contentHeight, 
                4, this, 2, titleFont);
        addComponent(choiceList);
        choiceList.setHeader("Sélectionner un Buzz :", titleFont);
        String[] items;
        // The three-item list appears only when the profile store is active; onLeftSoftkey tests
        // the same condition, because one index means a different buzz in each list (index 0 is
        // "call" here but "chat" in the two-item list).
        if (app.getProfileStore().active)
            items = new String[] {"Parlons !", "Discutons !", "Lis mon message !"};
        else
            items = new String[] {"Discutons !", "Lis mon message !"};
        choiceList.setItems(items);
        // The first item is preselected, so sending without moving the selection uses index 0.
        choiceList.setChecked(0, true);
        refresh();
    }

    public void refresh()
    {
        setLeftLabel("Buzz !");
        setRightLabel("Annuler");
    }
    
    public void paintContent(Graphics gc)
    {
    }

    public boolean onKey(int key, int code)
    {
        return false;
    }

    public void onShow(MenuItem item)
    {
    }
    
    public void onResume(int reason)
    {
        // Leaving the dialog this way pops the screen whatever the buzz state.
        app.popView();
    }
    
    public void onExit(int reason)
    {
        app.popView();
    }
    
    public void onEnter(int reason)
    {
        // Only reason 3 acts; with a pending buzz the next view is shown first and this screen is
        // then popped.
        if (reason == 3) {
            if (buzzPending) {
                app.showNextView();
            }
            app.popView();
        }
    }
    
    public void onStanza(XmlNode stanza, int status)
    {
        if (stanza instanceof IqStanza)
        {
            IqStanza iq = (IqStanza) stanza;
            // Only replies that StanzaFactory recognises as buzz replies are handled; any other
            // stanza delivered to this listener is ignored.
            if (StanzaFactory.isBuzzId(iq))
            {
                if (status == 3)
                {
                    buzzPending = true;
                    app.showConfirm(3, null, "« "+contact.displayName+" » a reçu un Buzz !", this);
                }
                else
                if (status == 4)
                {
                    buzzPending = false;
                    String errorMsg = null;
                    int errType = StanzaFactory.parseErrorType((XmlNode) iq);
                    int errCond = StanzaFactory.parseErrorCondition((XmlNode) iq);
                    // Each known pair of condition and type gets its own text; for example
                    // condition 2 with type 5 reports the sender's own limit, and condition 3 with
                    // type 5 the limit for this contact. Any other pair falls back to the error
                    // text carried in the stanza.
                    if (errCond == 2 && errType == 5) {
                        errorMsg = "Vous avez atteint le nombre maximum de "+
                                   "Buzz que vous pouvez envoyer. Vous devez "+
                                   "patienter un peu avant votre prochain Buzz.";
                    } else
                    if (errCond == 2 && errType == 1) {
                        errorMsg = "« "+contact.displayName+" » a (temporairement) désactivé le Buzz ! "+
                                   "Vous ne pouvez donc pas envoyer un Buzz à ce contact maintenant.";
                    } else
                    if (errCond == 3 && errType == 5) {
                        errorMsg = "Vous avez atteint le nombre maximum de "+
                                   "Buzz que vous pouvez envoyer à « "+
                                   contact.displayName+" ». "+
                                   "Vous devez "+
                                   "patienter un peu avant votre prochain Buzz.";
                    } else
                    if (errCond == 4 && errType == 5) {
                        errorMsg = "« "+contact.displayName+" » a reçu "+
                                   "le nombre maximum de " +
                                   "Buzz. "+
                                   "Vous devez "+
                                   "patienter un peu avant votre prochain Buzz.";
                    } else
                    if (errCond == 5 && errType == 1) {
                        errorMsg = "« "+contact.displayName+" » "+
                                   "n’a pas enregistré un numéro de téléphone (valable).";
                    } else
                    if (errCond == 6 && errType == 1) {
                        errorMsg = "Vous n’êtes pas inscrit(e) à "+
                                   "l’état de présence de « "+contact.displayName+" ».";
                    } else {
                        errorMsg = StanzaFactory.parseErrorText(iq);
                    }
                    // When the stanza gives no error text, a generic message is shown so the
                    // dialog always has content.
                    if (errorMsg != null) {
                        app.showConfirm(3, null, errorMsg, this);
                    } else {
                        app.showConfirm(3, null, "Unknown error.", this);
                    }
                }
            }
        }
    }
    
    public void onLeftSoftkey()
    {
        app.showProgressDialog(1, null, null, 
                "Tentative d’envoi d’un Buzz à « "+contact.displayName+" »"+"...", 
                this, null);
        // The screen registers before sending so the reply to this request reaches onStanza.
        app.getNetworkManager().setMessageListener(this);
        if (app.getProfileStore().active) {
            switch (choiceList.getSelectedIndex()) {
                case 0:
                    app.getNetworkManager().sendBuzz(contact.jid, 
                            "Parlons !", "call");
                    break;
                case 1:
                    app.getNetworkManager().sendBuzz(contact.jid, 
                            "Discutons !", "chat");
                    break;
                case 2:
                    app.getNetworkManager().sendBuzz(contact.jid, 
                            "Lis mon message !", "message");
                    break;
            }
        } else { // No voice
            // Indexes move down by one here because the "call" item is not in this list.
            switch (choiceList.getSelectedIndex()) {
                case 0:
                    app.getNetworkManager().sendBuzz(contact.jid, 
                            "Discutons !", "chat");
                    break;
                case 1:
                    app.getNetworkManager().sendBuzz(contact.jid, 
                            "Lis mon message !", "message");
                    break;
            }
        }
    }
    
    public void onRightSoftkey()
    {
        // Cancelling moves on to the next view without sending anything.
        app.showNextView();
    }

    public void onSelect()
    {
    }
}
