/*
 * Shows a list screen in one of two modes chosen by the constructor's mode value. Mode 4 lists
 * message options for the contact held in form, and mode 25 lists the available smileys.
 * resetContent sets the softkey labels and builds the list for the current mode. The selection and
 * softkey callbacks then either move to the next view or, in smiley mode, pass the chosen smiley
 * code, or null from the right softkey, to the message box. Incoming IQ stanzas with direction 4
 * are shown in a message dialog, using the stanza's parsed error text when there is some.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends BaseScreen implements DialogListener, IndexListener, StanzaListener {
    private int mode;
    private RosterContact form;
    private static String platformUrl;
    private boolean cancelled = false;

    public MenuScreen(int mode) {
        this.mode = mode;
        applyMode();
    }

    /**
     * Only mode 4 turns the hint on; every other mode, 25 included, turns it off.
     */
    private void applyMode() {
        switch (this.mode) {
            case 4: {
                hintVisible = true;
                break;
            }
            case 25: {
                hintVisible = false;
                break;
            }
            default: {
                hintVisible = false;
            }
        }
    }

    @Override
    public void resetContent() {
        refresh();
        switch (mode) {
            case 25: {
                buildSmileyList();
                break;
            }
            case 4: {
                buildOptionsMenu();
                break;
            }
        }
    }

    private void buildOptionsMenu() {
        // The title is cut to the screen width, measured with the softkey font, before it is set.
        String optionTitle = new StringBuffer().append("Options-").append(form.displayName).append("").toString();
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, optionTitle));


        ChoiceItem textMessageItem = new ChoiceItem(0, 20, 1, 0, 2, 2, this, titleFont, app.getMediaHelper().loadImage("newmessage"), null, null, "Message texte ");
        addComponent(textMessageItem);

        // The SMS entry is added in a disabled state.
        ChoiceItem smsItem = new ChoiceItem(0, 20, 0, 0, 2, 2, this, titleFont, app.getMediaHelper().loadImage("newsmsmessage"), null, null, "SMS (bient\u00f4t disponible)");
        smsItem.setDisabled(true);
        addComponent(smsItem);
    }

    private void buildSmileyList() {
        String emojiTitle = "Choisir une \u00e9motic\u00f4ne";
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, emojiTitle));

        // For each index, smileyInfo[0] is the entry text and smileyInfo[1] names the image to
        // load.
        Vector smileyCodes = SmileyText.loadSmileyCodes(false);
        if (smileyCodes != null) {
            for (int i = 0; i < smileyCodes.size(); ++i) {
                String[] smileyInfo = SmileyText.getSmileyInfo(i);
                // SmileyText without info get no list entry.
                if (smileyInfo == null) continue;
                Image emojiImage = SmileyText.loadImage(smileyInfo[1]);
                ChoiceItem choiceItem = new ChoiceItem(0, 20, 1, 0, 2, 2, this, titleFont, emojiImage, null, null, smileyInfo[0]);
                addComponent(choiceItem);
            }
        }

        smileyCodes = null;
        emojiTitle = null;
    }

    @Override
    public void refresh() {
        setLeftLabel(null);
        setRightLabel("Pr\u00e9c\u00e9dent");
    }

    public void paintContent(Graphics g) {
    }

    public boolean onKey(int keyCode, int actionType) {
        boolean handled = false;

        return handled;
    }

    public void onShow(MenuItem item) {
    }

    @Override
    public void onIndex(int index) {
        // Indexes 1 and -1 close the screen; other indexes are ignored.
        if (index == 1 || index == -1) {
            close();
        }
    }

    @Override
    public void onResume(int index) {
        if (mode == 4) {
            app.showNextView();
        } else {
            app.showNextView();
        }
    }

    @Override
    public void onExit(int index) {
        app.showNextView();
    }

    @Override
    public void onEnter(int index) {
        // Index 3 moves on. Index 14 asks the platform to open platformUrl when one is set,
        // ignores a ConnectionNotFoundException and refreshes the main display in either case.
        if (index == 3) {
            app.showNextView();
        } else if (index == 14) {
            try {
                if (platformUrl != null) {
                    Quabedor.getInstance().platformRequest(platformUrl);
                }
            }
            catch (ConnectionNotFoundException connectionNotFoundException) {

            }
            Quabedor.refreshMain();
        }
    }

    public void onStanza(XmlNode node, int direction) {
        if (node instanceof IqStanza) {
            IqStanza iq = (IqStanza)node;
            // Only direction 4 is handled; when no error text can be parsed, a generic message is
            // shown instead.
            if (direction == 4) {
                String str = null;
                str = StanzaFactory.parseErrorText(iq);
                if (str != null) {
                    app.showMessageDialog(str, true, false);
                } else {
                    app.showMessageDialog("Une erreur inconnue s\u2019est produite.", true, false);
                }
            }
        }
    }

    @Override
    public void onLeftSoftkey() {
    }

    @Override
    public void onRightSoftkey() {
        // Once cancelled is set, the right softkey always moves to the next view, whatever the
        // mode.
        if (cancelled) {
            app.showNextView();
        } else {
            switch (mode) {
                case 4: {
                    app.showNextView();
                    break;
                }
                case 25: {
                    // In smiley mode the right softkey passes null to onEmoticonInserted instead of
                    // going back.
                    MainController.getMessageBox().onEmoticonInserted((String)null);
                    break;
                }
                default: {
                    app.showNextView();
                }
            }
        }
    }

    @Override
    public void onSelect() {
        switch (mode) {
            case 25: {
                Vector smileyCodes = SmileyText.loadSmileyCodes(false);
                if (smileyCodes != null) {
                    // The focused list position is used directly as the index into the smiley code
                    // list, which is loaded again here.
                    String code = (String)smileyCodes.elementAt(focusIndex);
                    if (MainController.getMessageBox() != null) {
                        MainController.getMessageBox().onEmoticonInserted(code);
                    }
                }
                smileyCodes = null;
                break;
            }
        }
    }

}
