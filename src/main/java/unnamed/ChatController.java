/*
 * Runs a multi-mode file screen for an online media gallery: it downloads files, plays voice
 * messages, captures and sends photos, sends recorded voice messages, tests audio and forwards
 * files to contacts. The integer mode picks what resetContent builds and what refresh puts on the
 * softkeys. Softkey, select and dialog callbacks change mode and then call close(), or hand
 * control back to app. Network replies reach onStanza. There, uploads move from transfer init to
 * IBB open, data and close results. Downloads gather Base64 chunks in pendingData, check their
 * sequence numbers and free memory, and resetStreamState turns them into audioData. A message
 * listener is set before each network send so that replies come back to this instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * The class listens for responses, screens, dialogs, stanzas, players and list selections, so most
 * callbacks branch on the current mode. Modes 10–15 are file or voice-message details, 20–21 the
 * gallery, 30–31 camera and photo preview, 40–41 voice send and audio test, 42 playback of a
 * downloaded voice message, and 50–51 the contact and media-type choosers.
 */
public class ChatController extends BaseScreen implements ResponseListener, ScreenListener, DialogListener, StanzaListener, PlayerListener, SelectionListener {
    /**
     * Gallery entries as ChatMessage objects; deletion in onEnter removes elements from this
     * vector in place.
     */
    private Vector receivedFiles;
    /**
     * File being viewed, downloaded or uploaded; its from field holds the file name, and its
     * timestamp field is shown and sent as the byte size.
     */
    private ChatMessage currentFile;
    private boolean isGroup;
    /**
     * Upload recipients and the rows of the contact chooser in the same order; switchToAllContacts
     * replaces it with every visible contact.
     */
    private RosterContact[] contacts;
    private TextFieldItem descriptionField;
    /**
     * Current-millis string sent with an upload; result stanzas are acted on only when their id
     * suffix equals it, and clearTransferId sets it to "0" so late replies no longer match.
     */
    private String transferId;
    /**
     * Takes the camera snapshot, and after an IBB open result streams audioData out for an upload.
     */
    private MediaCapture photoPreview;
    /**
     * Screen state; constructors turn 32 into 30, and 42 has no view of its own but marks playback
     * of a downloaded voice message.
     */
    private int mode;
    private ChoiceList galleryList;
    private ChoiceItem downloadButton;
    private ChoiceItem playButton;
    private ChoiceItem deleteButton;
    private ChoiceItem clearFilesButton;
    private ChoiceItem sendButton;
    /**
     * Detail mode (13–15) saved by buildRecordResultView so that restoreMode can leave playback
     * mode 42.
     */
    private int previousMode;
    /**
     * Gallery mode (20 or 21) to return to from a detail view opened from the gallery.
     */
    private int returnMode;
    /**
     * Position of the opened file in backupList, removed there once deletion is confirmed.
     */
    private int selectedIndex;
    /**
     * The gallery vector kept while a detail view is shown; restoreListState puts it back into
     * receivedFiles.
     */
    private Vector backupList;
    private VideoControl videoControl;
    /**
     * Captured image shown in the preview; the static accessors let ThumbnailRenderThread read and
     * replace it.
     */
    private Image photoImage;
    private TextFieldItem fileNameField;
    /**
     * Folder passed to app.showMessageFolder when leaving modes 11 or 14; -1 means folder 8.
     */
    private int recordLimit;
    /**
     * True when built with mode 32; back and finish actions then call app.returnToContactAction()
     * instead of app.showNextView().
     */
    private boolean legacyMode;
    private Player player;
    /**
     * Raw media bytes: the captured photo in mode 31, the recorded voice in 40–41, the downloaded
     * voice message in 13–15 and 42; upload sizes come from its length.
     */
    private byte[] audioData;
    private ChoiceItem listenButton;
    private ChoiceItem rerecordButton;
    /**
     * Recording length set through setAudioDuration, shown in the voice view and sent with a voice
     * upload.
     */
    private long audioDuration;
    /**
     * Last accepted IBB sequence number; 0xFFFF makes the next expected value wrap to 0.
     */
    private char lastChunkIndex;
    /**
     * Static, so one flag is shared by every instance; true from startIbbDownload until
     * resetStreamState, and only then are data chunks acknowledged.
     */
    private static boolean ibbActive = false;
    /**
     * Decoded download bytes; stays null until the first in-order chunk arrives.
     */
    private ByteArrayOutputStream pendingData;
    /**
     * File size announced in the incoming offer; hasEnoughMemory compares free heap with it.
     */
    private long bufferedBytes;
    /**
     * Counter held for the static accessors; resetStreamState puts it back to 0.
     */
    private int chunkCount;
    /**
     * Created by startIbbDownload but started only when the offer arrives; it also serves as the
     * monitor for ticks and for the final notify.
     */
    private ProgressThread transferThread;
    /**
     * True from a successful player start until end of media or stopPlayer; playAudio does nothing
     * while it is set.
     */
    private boolean isPlaying;
    /**
     * Once set, resetStreamState discards buffered data and onStanza ignores any further incoming
     * stream stanzas.
     */
    private boolean transferAborted;
    /**
     * Id of the last incoming stream stanza, used by onExit to send an error reply when the user
     * cancels a download.
     */
    private String ibbStreamId;
    /**
     * Declared duration of the voice message being played, read through getAudioLength.
     */
    private int audioLength;
    private PlaybackProgressThread playbackThread;
    private ChoiceList contactList;
    private ChoiceList mediaTypeList;
    /**
     * Mode to go back to when the contact chooser is left or used.
     */
    private int savedMode;
    /**
     * Four icons indexed as mediaTypeIndex returns them: 0 image, 1 sound, 2 video, 3 voice.
     */
    private Image[] typeIcons;

    /**
     * Builds the gallery, camera, voice-send, audio-test or chooser screen; the field defaults are
     * set again in each constructor because this one does not chain.
     */
    public ChatController(int mode, Vector receivedFiles, boolean isGroup, RosterContact[] contacts) {
        this.isGroup = false;
        this.recordLimit = -1;
        this.legacyMode = false;
        this.audioDuration = 0;
        // With this start value, the first chunk accepted must have sequence number 0.
        this.lastChunkIndex = 0xFFFF;
        this.pendingData = null;
        this.bufferedBytes = 0;
        this.chunkCount = 0;
        this.transferThread = null;
        this.isPlaying = false;
        this.transferAborted = false;
        // Default id used by onExit if no incoming stanza has set one yet.
        this.ibbStreamId = "Quabedor_FT_GetIBBFile";
        this.audioLength = 0;
        this.playbackThread = null;

        this.mode = mode;
        this.receivedFiles = receivedFiles;
        this.isGroup = isGroup;
        this.contacts = contacts;

        // Mode 32 opens the camera view (30) but remembers, through legacyMode, that back and
        // finish actions go to app.returnToContactAction() instead of app.showNextView().
        if (this.mode == 32) {
            this.mode = 30;
            legacyMode = true;
        }

        // Only mode 50 focuses the notice scroller; every other mode unfocuses it.
        updateBusyIndicator();
        markInitialized();
    }

    /**
     * Builds a detail screen for a single file or voice message; receivedFiles and contacts stay
     * null.
     */
    public ChatController(int mode, ChatMessage currentFile) {
        this.isGroup = false;
        this.recordLimit = -1;
        this.legacyMode = false;
        this.audioDuration = 0;
        this.lastChunkIndex = 0xFFFF;
        this.pendingData = null;
        this.bufferedBytes = 0;
        this.chunkCount = 0;
        this.transferThread = null;
        this.isPlaying = false;
        this.transferAborted = false;
        this.ibbStreamId = "Quabedor_FT_GetIBBFile";
        this.audioLength = 0;
        this.playbackThread = null;

        this.mode = mode;
        this.currentFile = currentFile;

        if (this.mode == 32) {
            this.mode = 30;
            legacyMode = true;
        }

        updateBusyIndicator();
        markInitialized();
    }

    /**
     * Same as the two-argument constructor, and also sets the folder restoreListState opens for
     * modes 11 and 14.
     */
    public ChatController(int mode, ChatMessage currentFile, int recordLimit) {
        this(mode, currentFile);
        this.recordLimit = recordLimit;
    }

    /**
     * Called after every change of mode so that the notice matches it. The Scroller is created
     * once, lazily, and kept when other modes only unfocus it.
     */
    private void updateBusyIndicator() {
        switch (mode) {
            case 50:
                if (notice == null) {
                    notice = new Scroller(1, titleFont, softkeyHeight, this);
                }
                notice.setFocused(true);
                break;
            default:
                if (notice != null) {
                    notice.setFocused(false);
                }
                break;
        }
    }

    private void markInitialized() {
        hintVisible = true;
    }

    /**
     * Softkeys are set first, then the components for the current mode are added; mode 42 and
     * unknown modes add nothing.
     */
    public void resetContent() {
        refresh();

        switch (mode) {
            case 10:
            case 11:
            case 12:
                buildDownloadView();
                break;
            case 13:
            case 14:
            case 15:
                buildRecordResultView();
                break;
            case 20:
            case 21:
                buildGalleryView();
                break;
            case 30:
                buildCameraView();
                break;
            case 31:
                buildPhotoPreview();
                break;
            case 40:
                buildVoiceMessageView();
                break;
            case 41:
                buildAudioTestView();
                break;
            case 50:
                buildContactChooser();
                break;
            case 51:
                buildMediaTypeView();
                break;
            default:
                break;
        }
    }

    /**
     * Rows map to icon indices: row 0 ("all") has none (-1), row 1 voice (3), row 2 sound (1), row
     * 3 video (2), row 4 image (0). The row order must match the mode-51 switch in onSelect.
     */
    private void buildMediaTypeView() {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Galerie en ligne"));
        loadTypeIcons();

        int[] icons = {-1, 3, 1, 2, 0};
        mediaTypeList = new ChoiceList(screenWidth, contentHeight, 2, this, app.getMediaHelper().loadImage("file"), typeIcons, icons, titleFont);
        addComponent(mediaTypeList);

        String[] labels = new String[5];
        labels[0] = "tous";
        labels[1] = "Messages vocaux ";
        labels[2] = "Sons";
        labels[3] = "Vidéos";
        labels[4] = "Images";
        mediaTypeList.setItems(labels);
    }

    /**
     * With null contacts the screen only has its title. Row i stays aligned with contacts[i],
     * which sendFileToContacts relies on when it maps checked rows back to contacts.
     */
    private void buildContactChooser() {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Transfert de fichier"));

        if (contacts != null) {
            contactList = new ChoiceList(screenWidth, contentHeight, 4, this, 1, titleFont);
            addComponent(contactList);
            contactList.setHeader("Vers qui voulez-vous transférer ce fichier ? ", titleFont);

            int length = contacts.length;
            String[] labels = new String[length];
            for (int i = 0; i < length; i++) {
                RosterContact contact = contacts[i];
                labels[i] = contact.displayName;

                // Contacts whose serviceType differs from the application's own service get the
                // protocol appended, giving labels like "Name (proto)".
                if (!contact.serviceType.equals("quabedor")) {
                    labels[i] = new StringBuffer().append(labels[i]).append(" (").append(contact.protocolName).append(")").toString();
                }
            }
            contactList.setItems(labels);
        }
    }

    /**
     * Needs a non-empty contacts array and non-null audioData. With one recipient the title uses
     * that name; otherwise it uses a generic label.
     */
    private void buildVoiceMessageView() {
        String label = "Plusieurs contacts";

        if (contacts.length == 1) {
            label = contacts[0].displayName;
        }

        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, new StringBuffer().append("Message vocal à ").append(label).append("").toString()));

        String sizeText = TextUtils.stripFraction(TextUtils.formatDecimal(audioData.length));
        String durationText = TextUtils.formatSeconds(audioDuration);

        String[] labels = new String[3];
        labels[0] = label;
        labels[1] = durationText;
        labels[2] = sizeText;

        // Prompt 1 is filled with recipient label, duration text and size text, in that order.
        addComponent(new WrappedText(0, 20, 10, 0, 2, 2, this, PromptText.format(1, labels), titleFont));

        // Font style 4 is STYLE_UNDERLINED, which together with setLinkStyle makes the item look
        // like a link.
        listenButton = new ChoiceItem(0, 20, 0, 0, 4, 2, this, Font.getFont(titleFont.getFace(), 4, titleFont.getSize()), null, null, null, "Ecouter le message enregistré");
        listenButton.setLinkStyle(true);
        addComponent(listenButton);

        rerecordButton = new ChoiceItem(0, 20, 0, 0, 4, 2, this, Font.getFont(titleFont.getFace(), 4, titleFont.getSize()), null, null, null, "Enregistrer le message encore une fois");
        rerecordButton.setLinkStyle(true);
        addComponent(rerecordButton);
    }

    private void buildAudioTestView() {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Test audio"));

        String label = "Ecouter";
        addComponent(new WrappedText(0, 20, 10, 0, 2, 2, this, new StringBuffer().append("Appuyez sur ").append(label).append(" pour écouter votre message enregistré. Si vous pouvez l'entendre, l'enregistrement audio fonctionne correctement.").toString(), titleFont));

        listenButton = new ChoiceItem(0, 20, 6, 0, 4, 2, this, Font.getFont(titleFont.getFace(), 4, titleFont.getSize()), null, null, null, label);
        listenButton.setLinkStyle(true);
        addComponent(listenButton);
    }

    /**
     * Clearing audioData means a voice message opened from the gallery shows the download label
     * again and is fetched anew.
     */
    private void buildGalleryView() {
        audioData = null;

        if (receivedFiles != null) {
            setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Galerie en ligne"));

            if (typeIcons == null) {
                loadTypeIcons();
            }

            String[] labels = new String[receivedFiles.size()];
            String[] hints = new String[receivedFiles.size()];
            int[] icons = new int[receivedFiles.size()];

            for (int i = 0; i < receivedFiles.size(); i++) {
                ChatMessage file = (ChatMessage) receivedFiles.elementAt(i);

                if (file != null) {
                    // Only files with a body get a hint, so hints may hold null entries; unknown
                    // kinds get icon -1.
                    labels[i] = file.getSenderText();

                    if (file.body != null) {
                        hints[i] = new StringBuffer().append("Description: ").append(file.body).toString();
                    }

                    icons[i] = mediaTypeIndex(file.kind);
                }

                file = null;
            }

            galleryList = new ChoiceList(screenWidth, contentHeight, 2, this, app.getMediaHelper().loadImage("file"), typeIcons, icons, titleFont);
            galleryList.setHints(hints);
            galleryList.setItems(labels);
            addComponent(galleryList);
        }
    }

    /**
     * Modes 11 and 12 announce a received file, and mode 10 shows a plain "From" line. With no
     * sender at all, the file-name line takes indent 6 so the top spacing stays the same.
     */
    private void buildDownloadView() {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Téléchargement du fichier"));

        String sender = "";
        if (!TextUtils.isBlank(currentFile.sender)) {
            sender = currentFile.getSenderName();
        }

        String senderName = "";
        if (sender != null && !sender.equals("")) {
            senderName = sender;
        }

        int indent = 0;
        if (mode == 11 || mode == 12) {
            String receivedText = new StringBuffer().append("Vous avez reçu un fichier de ").append(senderName).append(".").toString();
            addComponent(new WrappedText(0, 20, 6, 0, 2, 2, this, receivedText, titleFont));
        } else if (senderName != null && !senderName.equals("")) {
            addComponent(new WrappedText(0, 20, 6, 0, 2, 2, this, new StringBuffer().append("De : ").append(senderName).toString(), titleFont));
        } else {
            indent = 6;
        }

        addComponent(new WrappedText(0, 20, indent, 0, 2, 2, this, new StringBuffer().append("Nom du fichier : ").append(currentFile.from).append("").toString(), titleFont));

        // Integer division by 1024 rounds down, so 5000 bytes shows as 4 Ko.
        String sizeText = Long.toString(currentFile.timestamp / 1024L);
        addComponent(new WrappedText(0, 20, 0, 0, 2, 2, this, new StringBuffer().append("Taille du fichier : ").append(sizeText).append(" Ko").toString(), titleFont));

        if (currentFile.body != null && !currentFile.body.equals("")) {
            addComponent(new WrappedText(0, 20, 0, 0, 2, 2, this, new StringBuffer().append("Description: ").append(currentFile.body).toString(), titleFont));
        }

        downloadButton = new ChoiceItem(0, 20, 4, 0, 4, 2, this, Font.getFont(titleFont.getFace(), 4, titleFont.getSize()), null, null, null, "Télécharger un fichier ");
        downloadButton.setLinkStyle(true);
        addComponent(downloadButton);

        sendButton = new ChoiceItem(0, 20, 0, 0, 4, 2, this, Font.getFont(titleFont.getFace(), 4, titleFont.getSize()), null, null, null, "Transférer le fichier");
        sendButton.setLinkStyle(true);
        addComponent(sendButton);

        deleteButton = new ChoiceItem(0, 20, 0, 0, 4, 2, this, Font.getFont(titleFont.getFace(), 4, titleFont.getSize()), null, null, null, "Effacer des fichiers de votre galerie en ligne");
        deleteButton.setLinkStyle(true);
        addComponent(deleteButton);

        addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "Le téléchargement des fichiers peut affecter l’utilisation de vos données.", titleFont));
    }

    /**
     * Saving previousMode here lets playAudio switch to mode 42 and restoreMode return to this
     * exact detail mode.
     */
    private void buildRecordResultView() {
        previousMode = mode;

        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Enregistrer un message vocal"));

        String sender = "";
        if (!TextUtils.isBlank(currentFile.sender)) {
            sender = currentFile.getSenderName();
        }

        String senderName = "";
        if (sender != null && !sender.equals("")) {
            senderName = sender;
        }

        int indent = 0;
        if (senderName != null && !senderName.equals("")) {
            addComponent(new WrappedText(0, 20, 6, 0, 2, 2, this, new StringBuffer().append("De : ").append(senderName).toString(), titleFont));
        } else {
            indent = 6;
        }

        String durationText = String.valueOf(currentFile.duration);
        addComponent(new WrappedText(0, 20, indent, 0, 2, 2, this, new StringBuffer().append("Durée ").append(durationText).append(" sec.").toString(), titleFont));

        addComponent(new WrappedText(0, 20, 0, 0, 2, 2, this, new StringBuffer().append("Date :").append(currentFile.durationText).append("").toString(), titleFont));

        if (currentFile.body != null && !currentFile.body.equals("")) {
            addComponent(new WrappedText(0, 20, 0, 0, 2, 2, this, new StringBuffer().append("Description: ").append(currentFile.body).toString(), titleFont));
        }

        // When audioData already holds the downloaded message, the label drops the download part;
        // onSelect makes the same test to choose between playing and downloading.
        String playLabel = "Télécharger et jouer ";
        if (audioData != null) {
            playLabel = "Jouer";
        }

        playButton = new ChoiceItem(0, 20, 4, 0, 4, 2, this, Font.getFont(titleFont.getFace(), 4, titleFont.getSize()), null, null, null, playLabel);
        playButton.setLinkStyle(true);
        addComponent(playButton);

        clearFilesButton = new ChoiceItem(0, 20, 0, 0, 4, 2, this, Font.getFont(titleFont.getFace(), 4, titleFont.getSize()), null, null, null, "Effacer des fichiers de votre galerie en ligne");
        clearFilesButton.setLinkStyle(true);
        addComponent(clearFilesButton);

        addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "Le téléchargement des fichiers peut affecter l’utilisation de vos données.", titleFont));
    }

    /**
     * Image capture is tried first, with the video capture locator as a fallback. If no
     * VideoControl exists, alert 40 is shown, and onEnter leaves the screen on it. Any other
     * exception shows a notice and removes the left softkey, which onLeftSoftkey and onSelect
     * check before capturing.
     */
    private void buildCameraView() {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Prendre une photo"));

        try {
            try {
                player = Manager.createPlayer("capture://image");
            } catch (Exception e) {
                player = Manager.createPlayer("capture://video");
            }

            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");

            if (videoControl == null) {
                app.showConfirm(40, null, "Votre téléphone n’autorise pas la prise de photos par une application tierce comme Quabedor.", this);
            } else {
                // Mode 1 is USE_DIRECT_VIDEO, drawing the preview straight onto the application
                // canvas.
                videoControl.initDisplayMode(1, app.getCanvas());

                int sourceWidth = videoControl.getSourceWidth();
                int sourceHeight = videoControl.getSourceHeight();

                try {
                    // Scale the preview down (per mille) so it fits the content area with a margin
                    int maxWidth = screenWidth - 16;
                    int maxHeight = contentHeight - 16;
                    // Example: a 224×244 area with a 640×480 source gives ratios 350 and 508; the
                    // smaller, 350, scales the preview to 224×168. If both ratios are 1000 or
                    // more, the source size is kept.
                    int ratioWidth = maxWidth * 1000 / sourceWidth;
                    int ratioHeight = maxHeight * 1000 / sourceHeight;

                    if (ratioWidth < 1000 || ratioHeight < 1000) {
                        if (ratioWidth < ratioHeight) {
                            int newWidth = sourceWidth * ratioWidth / 1000;
                            int newHeight = sourceHeight * ratioWidth / 1000;
                            videoControl.setDisplaySize(newWidth, newHeight);
                        } else {
                            int newWidth = sourceWidth * ratioHeight / 1000;
                            int newHeight = sourceHeight * ratioHeight / 1000;
                            videoControl.setDisplaySize(newWidth, newHeight);
                        }
                    }
                } catch (MediaException e) {
                    ;
                }

                int displayWidth = videoControl.getDisplayWidth();
                int displayHeight = videoControl.getDisplayHeight();
                // Centres the preview in the content area below the title bar.
                int x = (screenWidth - displayWidth) / 2;
                int y = titleHeight + (contentHeight - displayHeight) / 2;

                videoControl.setDisplayLocation(x, y);

                if (player != null) {
                    player.start();
                }

                videoControl.setVisible(true);
            }
        } catch (OutOfMemoryError e) {
            MainController.showOutOfMemory();
        } catch (Exception e) {
            addComponent(new WrappedText(1, 20, 4, 0, 2, 2, this, "Votre téléphone n’autorise pas la prise de photos par une application tierce comme Quabedor.", titleFont));
            setLeftLabel((String) null);
        }
    }

    /**
     * Relies on onData having set both photoImage and audioData; without an image only the title
     * is shown.
     */
    private void buildPhotoPreview() {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Aperçu de la photo"));

        if (photoImage != null) {
            int half = screenWidth / 2;
            addComponent(new ImageTextItem(half, 17, 6, 4, 2, 0, this, photoImage));
            String sizeText = Long.toString((long) (audioData.length / 1024));
            addComponent(new WrappedText(0, 20, 6, 0, 2, 2, this, new StringBuffer().append("Taille du fichier : ").append(sizeText).append(" Ko").toString(), titleFont));

            // The default name is "NIM" plus the current millis; the extension is added only when
            // sending.
            String defaultName = new StringBuffer().append("NIM").append(System.currentTimeMillis()).toString();

            fileNameField = new TextFieldItem(0, 20, 6, 0, 2, 2, this, titleFont, 0, 200, "Nom de fichier", softkeyFont);
            fileNameField.setText(defaultName);
            addComponent(fileNameField);

            addComponent(new WrappedText(0, 20, 8, 0, 2, 2, this, "Saisissez un nom de fichier ou un message personnel (facultatif).", titleFont));

            descriptionField = new TextFieldItem(0, 20, 4, 0, 2, 2, this, titleFont, 0, 200, "Description", softkeyFont);
            addComponent(descriptionField);

            addComponent(new WrappedText(0, 20, 8, 2, 2, 2, this, "L’envoi de fichiers peut affecter l’utilisation de vos données.", titleFont));
        }
    }

    /**
     * Mode 42 has no case here, so the labels of the detail view stay. The gallery gets a delete
     * key only when it has entries.
     */
    public void refresh() {
        switch (mode) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                setLeftLabel((String) null);
                setRightLabel("Précédent");
                break;
            case 20:
            case 21:
                if (receivedFiles != null && receivedFiles.size() > 0) {
                    setLeftLabel("Supprimer");
                }

                setRightLabel("Précédent");
                break;
            case 30:
                setLeftLabel("Capturer");
                setRightLabel("Précédent");
                break;
            case 31:
                setLeftLabel("Envoyer");
                setRightLabel("Précédent");
                break;
            case 40:
                setLeftLabel("Envoyer");
                setRightLabel("Annuler");
                break;
            case 41:
                setLeftLabel("Écouter");
                setRightLabel("Annuler");
                break;
            case 50:
                setLeftLabel("Envoyer");
                setRightLabel("Précédent");
                break;
            case 51:
                setLeftLabel((String) null);
                setRightLabel("Précédent");
        }

    }

    public void paintContent(Graphics graphics) {
    }

    public boolean onKey(int keyCode, int keyAction) {
        return false;
    }

    public void onShow(MenuItem item) {
    }

    /**
     * Remembers the detail mode in savedMode and shows the chooser with every visible contact of
     * the "Tous" group.
     */
    private void switchToAllContacts() {
        contacts = app.getGroup("Tous").toVisibleArray();
        savedMode = mode;
        mode = 50;
        updateBusyIndicator();
        close();
    }

    /**
     * Gallery deletion only asks with dialog 7; onEnter does the removal. Mode 31 checks the name
     * and builds an upload message from name, extension and byte count. Mode 40 sends a generated
     * AMR name. Mode 50 forwards to the checked contacts.
     */
    public void onLeftSoftkey() {
        switch (mode) {
            case 20:
            case 21:
                if (galleryList != null) {
                    int index = galleryList.getSelectedIndex();

                    // The index is used only when the list is non-empty, so elementAt gets a valid
                    // position.
                    if (receivedFiles != null && receivedFiles.size() > 0) {
                        ChatMessage file = (ChatMessage) receivedFiles.elementAt(index);

                        if (file.kind.equals("voicemessage")) {
                            String[] labels = new String[2];
                            labels[0] = file.sender;
                            labels[1] = file.durationText;

                            app.showConfirm(7, null, PromptText.format(3, labels), this);
                        } else {
                            app.showConfirm(7, null, new StringBuffer().append("Voulez- vous effacer ").append(file.from).append(" de votre galerie en ligne?").toString(), this);
                        }
                    }
                }
                break;
            case 30:
                if (leftLabel != null) {
                    showPhotoPreview();
                }
                break;
            case 31:
                if (TextUtils.isBlank(fileNameField.getText())) {
                    app.showMessageDialog("Le champ Nom de fichier est vide.", true, false);
                    return;
                } else if (!TextUtils.hasNoSpecialChars(fileNameField.getText())) {
                    app.showMessageDialog("Le nom du fichier contient des caractères non valables. Les espaces, ‘, \", &, /, :, <, > et @ ne sont pas autorisés.", true, false);
                    return;
                }

                String name = fileNameField.getText();
                // The configured camera encoding wins; if it is empty, the helper's snapshot
                // encoding gives the file extension.
                String defaultEncoding = app.getDefaultEntry().cameraEncoding;

                if (defaultEncoding == null || defaultEncoding.equals("")) {
                    defaultEncoding = MediaPlayerHelper.getSnapshotEncoding();
                }

                String extension = MediaPlayerHelper.getImageFormat(defaultEncoding);
                String fullName = new StringBuffer().append(name).append(".").append(extension).toString();
                // The size goes in as a decimal string built from audioData.length; startUpload
                // later reads it back as currentFile.timestamp.
                currentFile = new ChatMessage(fullName, false, null, new StringBuffer().append("").append(audioData.length).toString(), descriptionField.getText());
                startUpload();
                break;
            case 40:
                name = new StringBuffer().append("VM").append(System.currentTimeMillis()).append("J.amr").toString();
                currentFile = new ChatMessage(name, false, null, new StringBuffer().append("").append(audioData.length).toString(), null);
                startUpload();
                break;
            case 41:
                startRecordingPlayback();
                break;
            case 50:
                if (contactList != null) {
                    int count = contactList.countChecked();

                    if (count == 0) {
                        app.showMessageDialog("Aucun contact n’est sélectionné.", true, false);
                        return;
                    }

                    // A chooser entered from a download view forwards that view's file; otherwise
                    // the gallery selection is forwarded.
                    if (savedMode == 10 || savedMode == 11 || savedMode == 12) {
                        sendFileToContacts(count, currentFile);
                    } else if (galleryList != null) {
                        int index = galleryList.getSelectedIndex();

                        if (receivedFiles != null && receivedFiles.size() > 0) {
                            sendFileToContacts(count, (ChatMessage) receivedFiles.elementAt(index));
                        }
                    }
                }
        }

    }

    /**
     * count must equal the number of checked rows, or targets gets null entries or overflows. The
     * previous mode is restored before the progress dialog opens, and the forward result arrives
     * in onStanza.
     */
    private void sendFileToContacts(int count, ChatMessage file) {
        boolean[] selected = contactList.getChecked();
        RosterContact[] targets = new RosterContact[count];
        int targetIndex = 0;

        for (int i = 0; i < selected.length; ++i) {
            if (selected[i]) {
                targets[targetIndex] = contacts[i];
                ++targetIndex;
            }
        }

        if (file != null) {
            mode = savedMode;
            updateBusyIndicator();
            close();
            app.showConfirm(1, null, "Ce fichier est en cours de transfert...", this);
            app.getNetworkManager().setMessageListener(this);
            app.getNetworkManager().sendFileForward(targets, file.from);
        }
    }

    /**
     * Voice uploads (mode 40) carry the duration and use dialog 52; photo uploads use dialog 51. A
     * fresh millis-based transferId links the later init and open results to this send.
     */
    private void startUpload() {
        app.totalSize = currentFile.timestamp;
        boolean hasDuration = false;
        long duration = 0L;

        if (mode == 40) {
            hasDuration = true;
            duration = audioDuration;
            app.showSimpleDialog(52, this);
        } else {
            app.showSimpleDialog(51, this);
        }

        transferId = new StringBuffer().append("").append(System.currentTimeMillis()).toString();
        app.getNetworkManager().setMessageListener(this);

        String description = null;
        if (descriptionField != null) {
            description = descriptionField.getText();
        }

        app.getNetworkManager().sendScheduled(contacts, currentFile.from, new StringBuffer().append("").append(currentFile.timestamp).toString(), description, transferId, hasDuration, duration);
    }

    /**
     * Shows progress dialog 38 while MediaCapture takes the snapshot; the bytes arrive in onData,
     * and failures arrive in onError.
     */
    private void showPhotoPreview() {
        app.showConfirm(38, null, "Préparation de l’aperçu des photos en cours...", this);
        photoPreview = new MediaCapture(this);
        photoPreview.setOwner(app);
        photoPreview.startSnapshot(videoControl);
    }

    /**
     * Detail views go back through restoreListState, and the gallery goes up to the media-type
     * chooser. The camera is released before leaving so the capture player does not stay open. The
     * chooser returns to savedMode.
     */
    public void onRightSoftkey() {
        switch (mode) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                restoreListState();
                break;
            case 20:
            case 21:
                if (legacyMode) {
                    app.returnToContactAction();
                } else {
                    mode = 51;
                    updateBusyIndicator();
                    close();
                }
                break;
            case 30:
                releaseCamera();
                if (legacyMode) {
                    app.returnToContactAction();
                } else {
                    app.showNextView();
                }
                break;
            case 31:
                if (legacyMode) {
                    app.returnToContactAction();
                } else {
                    app.showNextView();
                }
                break;
            case 40:
            case 41:
                app.showNextView();
                break;
            case 50:
                mode = savedMode;
                updateBusyIndicator();
                close();
                break;
            case 51:
                app.showNextView();
        }

    }

    /**
     * Synchronized so that release does not overlap with itself. The player is stopped only when
     * its state is STARTED (400), then closed and dropped; a stop failure is ignored so close
     * still runs.
     */
    private synchronized void releaseCamera() {
        if (player != null) {
            if (player.getState() == 400) {
                try {
                    player.stop();
                } catch (MediaException e) {
                    ;
                }
            }

            player.close();
            player = null;
        }

        videoControl = null;
    }

    /**
     * Selecting a gallery entry saves returnMode, backupList and selectedIndex, then opens voice
     * details (13) or file details (10). In detail modes the focused link decides among download,
     * delete, forward, play or fetch.
     */
    public void onSelect() {
        if (mode != 20 && mode != 21) {
            if (mode == 30) {
                if (leftLabel != null) {
                    showPhotoPreview();
                }
            } else if (mode == 40) {
                if (listenButton != null && listenButton.isSelected()) {
                    startAudioPlayback();

                    // Dialog 60 shows the recipients as one grouped contact and the recording
                    // length.
                    RosterContact target = RosterContact.groupOf(contacts);
                    app.setDuration(audioDuration);
                    app.showConfirm(60, target, null, this);
                } else if (rerecordButton != null && rerecordButton.isSelected()) {
                    app.startCapture();
                }
            } else if (mode == 41) {
                if (listenButton != null && listenButton.isSelected()) {
                    startRecordingPlayback();
                }
            } else if (mode == 51) {
                if (mediaTypeList != null) {
                    // Each row index sets the matching media type string before the search starts,
                    // in the same row order as buildMediaTypeView.
                    switch (mediaTypeList.getSelectedIndex()) {
                        case 0:
                            app.mediaType = "all";
                            app.startMediaSearch((DialogListener) this);
                            break;
                        case 1:
                            app.mediaType = "voicemessage";
                            app.startMediaSearch((DialogListener) this);
                            break;
                        case 2:
                            app.mediaType = "audio";
                            app.startMediaSearch((DialogListener) this);
                            break;
                        case 3:
                            app.mediaType = "video";
                            app.startMediaSearch((DialogListener) this);
                            break;
                        case 4:
                            app.mediaType = "image";
                            app.startMediaSearch((DialogListener) this);
                    }
                }
            } else if (isDownloadMode()) {
                if (downloadButton != null && downloadButton.isSelected()) {
                    restoreListState();
                    app.showConfirm(1, null, "Démarrer le téléchargement du fichier...", this);
                    app.getNetworkManager().setMessageListener(this);
                    app.getNetworkManager().sendFileLinkRequest(currentFile.from);
                } else if (deleteButton != null && deleteButton.isSelected()) {
                    app.showConfirm(7, null, new StringBuffer().append("Voulez- vous effacer ").append(currentFile.from).append(" de votre galerie en ligne?").toString(), this);
                } else if (sendButton != null && sendButton.isSelected()) {
                    switchToAllContacts();
                }
            } else if (isVoiceMessageMode()) {
                if (playButton != null && playButton.isSelected()) {
                    if (audioData != null) {
                        playAudio();
                    } else {
                        startIbbDownload();
                    }
                } else if (clearFilesButton != null && clearFilesButton.isSelected()) {
                    String[] labels = new String[2];
                    labels[0] = currentFile.sender;
                    labels[1] = currentFile.durationText;

                    app.showConfirm(7, null, PromptText.format(3, labels), this);
                }
            }
        } else if (galleryList != null && receivedFiles != null && receivedFiles.size() > 0) {
            selectedIndex = galleryList.getSelectedIndex();
            currentFile = (ChatMessage) receivedFiles.elementAt(selectedIndex);
            RecordStorage.setMessageFlag(6, currentFile.type, true);
            returnMode = mode;
            backupList = receivedFiles;

            if (currentFile.kind != null && currentFile.kind.equals("voicemessage")) {
                mode = 13;
            } else {
                mode = 10;
            }

            updateBusyIndicator();
            close();
        }

    }

    /**
     * Plays the test recording and opens dialog 64 with a fixed 5000 ms duration.
     */
    private void startRecordingPlayback() {
        startAudioPlayback();
        app.setDuration(5000L);
        app.showConfirm(64, null, null, this);
    }

    /**
     * Mode 42 is set before playback so that playerUpdate, onExit and onMediaError treat this as a
     * downloaded message. If no data is there, the previous mode comes back and the view is
     * popped.
     */
    private void playAudio() {
        if (!isPlaying) {
            mode = 42;

            if (audioData != null) {
                startAudioPlayback();

                // A temporary contact carries only the sender name for display in dialog 66.
                RosterContact target = new RosterContact((String) null, currentFile.getSenderName(), (String) null, (String) null, 0, (String[]) null);
                app.showConfirm(66, target, null, this);
                // Drives PlaybackProgressThread with the message's declared duration.
                audioLength = currentFile.duration;
                playbackThread = new PlaybackProgressThread(this);
                playbackThread.start();
            } else {
                restoreMode();
                app.popView();
            }
        }

    }

    /**
     * Checks are made in order: a SecurityException while capturing leaves the screen; any other
     * SecurityException means file access was refused; other camera errors release the camera and
     * show alert 40; everything else shows the exception message.
     */
    public void onError(Exception error) {
        if (error instanceof SecurityException && mode == 30) {
            releaseCamera();

            if (legacyMode) {
                app.returnToContactAction();
            } else {
                app.showNextView();
            }

            app.popView();
        } else if (error instanceof SecurityException) {
            app.showMessageDialog("Quabedor n’a pas été autorisé à lire le système de fichiers de votre téléphone afin de sélectionner un fichier.", false, false);
        } else if (mode == 30) {
            releaseCamera();

            if (error instanceof SecurityException) {
                app.showConfirm(40, null, "Quabedor n’a pas été autorisé à prendre une photo.", this);
            } else {
                app.showConfirm(40, null, "Désolé. Une erreur s’est produite lorsque vous avez pris la photo. Il est possible que la résolution configurée ne soit pas prise en charge. Veuillez vérifier les paramètres de votre appareil photo.", this);
            }
        } else {
            app.showMessageDialog(error.getMessage(), true, false);
        }

    }

    /**
     * Snapshot bytes arrive here after showPhotoPreview, so videoControl and player are non-null.
     * The preview is hidden and the player stopped before the bytes are decoded, and the camera is
     * released whether or not data came.
     */
    public void onData(byte[] data) {
        videoControl.setVisible(false);

        if (player.getState() == 400) {
            try {
                player.stop();
            } catch (MediaException e) {
                ;
            }
        }

        mode = 31;
        updateBusyIndicator();
        audioData = data;
        if (audioData != null) {
            photoImage = Image.createImage(audioData, 0, audioData.length);
            // Started only after photoImage is set; this thread can replace the image through
            // setPhotoImage.
            new ThumbnailRenderThread(this).start();
        } else {
            close();
            app.popView();
        }

        releaseCamera();
    }

    /**
     * The type-4 branch handles error replies, type 3 handles results for uploads, links,
     * deletions and forwards, and type 2 handles the incoming download stream.
     */
    public void onStanza(XmlNode stanza, int type) {
        if (stanza instanceof IqStanza) {
            IqStanza iq = (IqStanza) stanza;

            if (type == 4) {
                if (StanzaFactory.isFileStoreRelated(iq)) {
                    String text = StanzaFactory.parseErrorText(iq);

                    // A failed voice upload leaves the voice view before the error text is shown.
                    if (mode == 40) {
                        app.showNextView();
                    }

                    if (text == null) {
                        text = "Une erreur inconnue s’est produite.";
                    }

                    app.showMessageDialog(text, true, false);
                    app.resetTransfer();
                } else if (StanzaFactory.parseErrorCondition((XmlNode) iq) == 10 || StanzaFactory.parseErrorCondition((XmlNode) iq) == 1) {
                    resetStreamState();
                    restoreListState();

                    String text = StanzaFactory.parseErrorText(iq);

                    if (text == null) {
                        text = "Une erreur inconnue s’est produite.";
                    }

                    app.showMessageDialog(text, true, false);
                }
            } else if (type == 3) {
                if (StanzaFactory.isFileTransferInit(iq)) {
                    String id = StanzaFactory.parseIdSuffix(iq);

                    // The init result answers the upload's send; the IBB open is sent only for
                    // this screen's own transferId.
                    if (transferId.equals(id)) {
                        app.getNetworkManager().setMessageListener(this);
                        app.getNetworkManager().sendIbbOpen(transferId);
                    }
                } else if (StanzaFactory.isIbbOpenResult(iq)) {
                    String id = StanzaFactory.parseIdSuffix(iq);

                    if (transferId.equals(id)) {
                        app.startQueue(transferId, contacts);

                        if (photoPreview == null) {
                            photoPreview = new MediaCapture(this);
                        }

                        photoPreview.setOwner(app);

                        // Only photo (31) and voice (40) uploads stream audioData.
                        if (mode == 31) {
                            photoPreview.startPlayback(audioData);
                        }

                        if (mode == 40) {
                            photoPreview.startPlayback(audioData);
                        }
                    }
                } else if (StanzaFactory.isIbbDataResult(iq)) {
                    // Each acknowledged data block wakes the transfer worker to send the next one.
                    app.wakeTransferWorker();
                } else if (StanzaFactory.isIbbCloseResult(iq)) {
                    // The close result ends the upload: the screen is left, a sent entry is saved
                    // in history, and the user is told.
                    if (legacyMode) {
                        app.returnToContactAction();
                    } else {
                        app.showNextView();
                    }

                    app.popView();

                    // History is keyed "group" when there are several recipients, and by the
                    // single contact's jid otherwise.
                    String name = "group";
                    String displayName;
                    if (contacts.length > 1) {
                        displayName = "Plusieurs contacts";
                    } else {
                        name = contacts[0].jid;
                        displayName = contacts[0].displayName;
                    }

                    Message message = new Message(0, name, displayName, (String) null, true);
                    if (mode == 40) {
                        String durationText = TextUtils.formatSeconds(audioDuration);
                        RecordStorage.saveMessage(2, message, new StringBuffer().append("Vous avez envoyé un message vocal de ").append(durationText).append(" seconde(s)").toString());
                        app.showMessageDialog("Le message vocal a été envoyé", false, false);
                    } else {
                        String text = new StringBuffer().append("Vous avez envoyé le fichier « ").append(currentFile.from).append(" ».").toString();

                        // A non-blank description is appended, trimmed, after a blank line.
                        if (descriptionField != null && descriptionField.getText() != null && descriptionField.getText().trim().length() > 0) {
                            String description = descriptionField.getText().trim();
                            text = new StringBuffer().append(text).append("\n\nDescription :\n").append(description).append("").toString();
                        }

                        RecordStorage.saveMessage(2, message, text);
                        app.showMessageDialog("Le fichier a été envoyé.", false, false);
                    }
                } else if (StanzaFactory.isFileLinkResult(iq)) {
                    String url = StanzaFactory.parseFileLinkUrl(iq);
                    // The link is stored on app, and dialog 53, owned by app, takes it from there.
                    app.platformUrl = url;
                    app.showSimpleDialog(53, app);
                } else if (StanzaFactory.isDeleteFileResult(iq)) {
                    app.showMessageDialog("Le fichier a été effacé de votre galerie en ligne", false, false);
                } else if (StanzaFactory.isForwardResult(iq)) {
                    if (isDownloadMode()) {
                        restoreListState();
                    }

                    app.showMessageDialog("Ce fichier a été transféré", false, false);
                }
            } else if (type == 2) {
                // Stored before the abort check so that a user cancel in onExit can still answer
                // the latest stanza.
                ibbStreamId = iq.getAttribute("id");

                if (!transferAborted) {
                    if (StanzaFactory.hasSi(iq)) {
                        // The offer's size is kept for the memory check, and the progress thread
                        // made in startIbbDownload starts here.
                        bufferedBytes = StanzaFactory.parseSiFileSize(iq);
                        transferThread.start();
                        app.getNetworkManager().setMessageListener(this);
                        app.getNetworkManager().sendAcceptIbb(iq.getAttribute("id"));
                    } else if (StanzaFactory.hasOpen(iq)) {
                        app.getNetworkManager().setMessageListener(this);
                        app.getNetworkManager().sendIbbReply(iq.getAttribute("id"), false);
                    } else if (StanzaFactory.hasData(iq)) {
                        // Each chunk first needs enough heap, then the next sequence number.
                        char chunkIndex = StanzaFactory.parseDataSeq(iq);

                        if (hasEnoughMemory(chunkIndex)) {
                            app.getNetworkManager().setMessageListener(this);

                            // Sequence numbers are 16-bit and wrap; the first chunk follows '\uffff'
                            if (chunkIndex == (char) (lastChunkIndex + 1)) {
                                // Example: from 0xFFFF the expected value is 0; after 5 it is 6; a
                                // chunk 8 after 6 aborts with dialog 68 and an error reply.
                                lastChunkIndex = chunkIndex;

                                if (pendingData == null) {
                                    // Payloads are Base64-decoded and accumulated as raw bytes;
                                    // resetStreamState turns them into audioData.
                                    pendingData = new ByteArrayOutputStream();
                                }
                                byte[] chunk = Base64.decode(StanzaFactory.getDataPayload(iq));
                                pendingData.write(chunk, 0, chunk.length);
                            } else {
                                transferAborted = true;
                                resetStreamState();
                                app.showSimpleDialog(68, this);
                                app.getNetworkManager().sendDataReply(iq.getAttribute("id"), true);
                            }

                            // After an abort, resetStreamState has cleared ibbActive, so no
                            // success reply follows the error reply. The tick and the
                            // acknowledgement run under the thread's monitor.
                            if (ibbActive) {
                                synchronized (transferThread) {
                                    transferThread.addTick();
                                    app.getNetworkManager().sendDataReply(iq.getAttribute("id"), false);
                                }
                            }
                        } else {
                            transferAborted = true;
                            resetStreamState();
                            app.showSimpleDialog(69, this);
                            app.getNetworkManager().sendDataReply(iq.getAttribute("id"), true);
                        }
                    } else if (StanzaFactory.hasClose(iq)) {
                        // Not aborted and with a thread present, resetStreamState moves
                        // pendingData into audioData, so playAudio can start at once.
                        resetStreamState();
                        playAudio();
                        app.getNetworkManager().setMessageListener(this);
                        app.getNetworkManager().sendSiReply(iq.getAttribute("id"), false);
                    }
                }
            }
        }

    }

    /**
     * Modes 10 and 13 return to the gallery if it still has entries, or else to the next view.
     * Modes 11 and 14 open a message folder, and 12 and 15 go to the next view; other modes do
     * nothing.
     */
    private void restoreListState() {
        if (mode != 10 && mode != 13) {
            if (mode != 11 && mode != 14) {
                if (mode == 12 || mode == 15) {
                    app.showNextView();
                }
            } else if (recordLimit == -1) {
                app.showMessageFolder(8);
            } else {
                app.showMessageFolder(recordLimit);
            }
        } else {
            receivedFiles = backupList;

            if (receivedFiles != null && receivedFiles.size() > 0) {
                mode = returnMode;
                updateBusyIndicator();
                close();
            } else {
                currentFile = null;
                receivedFiles = null;
                app.showNextView();
            }
        }

    }

    /**
     * Code 1 (progress dialogs) is ignored. Code 7 confirms deletion in detail and gallery modes,
     * alert 40 leaves the camera, and code 7 in mode 41 reports that the test recording was heard.
     */
    public void onEnter(int code) {
        if (code != 1) {
            if (!isDownloadMode() && !isVoiceMessageMode()) {
                if (mode != 20 && mode != 21 || code != 7) {
                    if (mode == 30 && code == 40) {
                        if (legacyMode) {
                            app.returnToContactAction();
                        } else {
                            app.showNextView();
                        }
                    } else if (mode == 41 && code == 7) {
                        app.onRecordingDone(true, true);
                    }
                } else if (galleryList != null) {
                    int index = galleryList.getSelectedIndex();

                    if (receivedFiles != null) {
                        ChatMessage file = (ChatMessage) receivedFiles.elementAt(index);
                        receivedFiles.removeElementAt(index);
                        app.showConfirm(1, null, "Le fichier est en cours de suppression", this);
                        app.getNetworkManager().setMessageListener(this);
                        app.getNetworkManager().sendFileDeletion(file.from);
                        close();
                    }
                }
            } else if (code == 7) {
                // Only detail views opened from the gallery (10 and 13) have an entry to drop from
                // backupList.
                if ((mode == 10 || mode == 13) && backupList != null) {
                    backupList.removeElementAt(selectedIndex);
                }

                // The file is kept before restoreListState because it can set currentFile to null.
                ChatMessage file = currentFile;
                restoreListState();
                app.showConfirm(1, null, "Le fichier est en cours de suppression", this);
                app.getNetworkManager().setMessageListener(this);
                app.getNetworkManager().sendFileDeletion(file.from);
            } else {
                // Other alerts here, such as the download errors (68, 69), are only acknowledged.
                app.popView();
            }
        }
    }

    /**
     * Code 67 cancels a download: the last stream id gets an error reply and the buffer is
     * discarded. Then each mode cleans up. Mode 41 asks whether the test was heard and returns
     * without popView, because the new dialog replaces the old one.
     */
    public void onExit(int code) {
        if (code == 67) {
            transferAborted = true;
            app.getNetworkManager().sendDataReply(ibbStreamId, true);
            resetStreamState();
        }

        if (mode != 10 && mode != 13) {
            if (mode == 11 || mode == 12 || mode == 14 || mode == 15) {
                restoreListState();
            } else if (mode == 31) {
                clearTransferId();
            } else if (mode == 42 && code == 66 || mode == 40 && code == 60 || mode == 41 && code == 64) {
                if (player != null && player.getState() == 400) {
                    stopPlayer();
                }

                if (mode == 42 && code == 66) {
                    restoreMode();
                } else if (mode == 41 && code == 64) {
                    app.showConfirm(7, null, "Pouvez- vous entendre le message que vous avez enregistré? ", this);
                    return;
                }
            } else if (mode == 41 && code == 7) {
                app.showMicError();
                return;
            }
        } else {
            mode = returnMode;
            updateBusyIndicator();
            close();
        }

        app.popView();
    }

    /**
     * stop comes before close; if stop throws, close is skipped, and player and isPlaying stay as
     * they were.
     */
    private void stopPlayer() {
        try {
            player.stop();
            player.close();
            player = null;
            isPlaying = false;
        } catch (MediaException e) {
            ;
        }

    }

    /**
     * Goes back from playback mode 42 to the detail mode saved by buildRecordResultView.
     */
    private void restoreMode() {
        mode = previousMode;
        updateBusyIndicator();
        close();
    }

    /**
     * Resuming from the upload dialog in modes 31 and 40 cancels the upload. In the audio test,
     * stopping a running playback leads straight to the "heard it?" question.
     */
    public void onResume(int code) {
        if (mode == 31) {
            clearTransferId();
        }

        if (mode == 40) {
            clearTransferId();
        } else if (mode == 41 && code == 64 && isPlaying && player != null) {
            stopPlayer();
            app.showConfirm(7, null, "Pouvez- vous entendre le message que vous avez enregistré? ", this);
            return;
        }

        app.popView();
    }

    /**
     * The "0" id makes later init and open results fail the id check, and MediaCapture is told to
     * stop running.
     */
    private void clearTransferId() {
        app.resetTransfer();
        transferId = "0";
        if (photoPreview != null) {
            photoPreview.setRunning(false);
        }

    }

    /**
     * Marks the transfer handled on app and closes the capture's stream.
     */
    public void onComplete() {
        app.setHandled(true);
        if (photoPreview != null) {
            photoPreview.closeStream();
        }

    }

    private boolean isDownloadMode() {
        return mode == 10 || mode == 11 || mode == 12;
    }

    private boolean isVoiceMessageMode() {
        return mode == 13 || mode == 14 || mode == 15;
    }

    /**
     * List modes scroll by their own list, with 0 until it exists; other modes use the base
     * behaviour. getTotalHeight follows the same split.
     */
    protected int getScrollOffset() {
        if (mode != 20 && mode != 21) {
            if (mode == 50) {
                return contactList != null ? contactList.getScrollOffset() : 0;
            } else if (mode == 51) {
                return mediaTypeList != null ? mediaTypeList.getScrollOffset() : 0;
            } else {
                return super.getScrollOffset();
            }
        } else {
            return galleryList != null ? galleryList.getScrollOffset() : 0;
        }
    }

    protected int getTotalHeight() {
        if (mode != 20 && mode != 21) {
            if (mode == 50) {
                return contactList != null ? contactList.getContentHeight() : 0;
            } else if (mode == 51) {
                return mediaTypeList != null ? mediaTypeList.getContentHeight() : 0;
            } else {
                return super.getTotalHeight();
            }
        } else {
            return galleryList != null ? galleryList.getContentHeight() : 0;
        }
    }

    public boolean canWrapAround() {
        // Wrap-around is off only in the photo preview, the one view with text fields.
        return mode == 31 ? false : true;
    }

    /**
     * Plays audioData as AMR from memory. The listener is added before start so playerUpdate sees
     * endOfMedia. Failures go to onMediaError, which reacts by mode.
     */
    private void startAudioPlayback() {
        ByteArrayInputStream stream = new ByteArrayInputStream(audioData);

        try {
            player = Manager.createPlayer(stream, "audio/amr");
            player.realize();
            player.addPlayerListener(this);
            player.start();
            isPlaying = true;
        } catch (IOException e) {
            onMediaError(e);
        } catch (MediaException e) {
            onMediaError(e);
        }

    }

    /**
     * Modes 40 and 42 name the failure type. Mode 41 still asks whether the recording was heard,
     * so the test can end with "no". Other modes stay silent.
     */
    private void onMediaError(Exception error) {
        switch (mode) {
            case 40:
            case 42:
                if (error instanceof IOException) {
                    app.showMessageDialog("Erreur fichiers audio.", true, false);
                } else if (error instanceof MediaException) {
                    app.showMessageDialog("Désolé, votre téléphone ne prend pas en charge la lecture de fichiers audios par une application tierce comme Quabedor.", true, false);
                }
                break;
            case 41:
                if (mode == 41) {
                    app.showConfirm(7, null, "Pouvez- vous entendre le message que vous avez enregistré? ", this);
                }
        }

    }

    public void onDataProgress(byte[] chunk, long total) {
    }

    public void onErrorRetry(Exception error, boolean retry) {
    }

    public void setAudioDuration(long duration) {
        audioDuration = duration;
    }

    /**
     * Only endOfMedia is handled: the player is released, then the audio test asks its question,
     * playback mode 42 returns to the details, and voice send closes dialog 60.
     */
    public void playerUpdate(Player mediaPlayer, String event, Object data) {
        if (event.equals("endOfMedia")) {
            if (player != null) {
                player.close();
                player = null;
            }

            isPlaying = false;
            if (mode == 41) {
                app.showConfirm(7, null, "Pouvez- vous entendre le message que vous avez enregistré? ", this);
            } else if (mode == 42) {
                restoreMode();
                app.popView();
            } else if (mode == 40) {
                app.popView();
            }
        }

    }

    public void setAudioData(byte[] data) {
        audioData = data;
    }

    /**
     * Grows the content by the notice's lower height and resets the chooser's view to the top
     * before scrolling to the selection; onDecrement shrinks it back.
     */
    public synchronized void onIncrement() {
        contentHeight += notice.getHeightBelow();
        if (contactList != null) {
            contactList.setViewHeight(contentHeight);
            contactList.setScrollOffset(0);
            contactList.scrollToSelected();
        }

    }

    public synchronized void onDecrement() {
        contentHeight -= notice.getHeightBelow();
        if (contactList != null) {
            contactList.setViewHeight(contentHeight);
        }

    }

    /**
     * Moves the chooser to the first row whose text matches; -1 from findIdByName leaves the
     * selection alone.
     */
    public synchronized void onSelect(String text) {
        if (contactList != null) {
            String[] items = contactList.getItemsFromSelection();

            if (items != null) {
                int index = TextUtils.findIdByName(items, text);

                if (index != -1) {
                    contactList.setSelectedIndex(index);
                    contactList.scrollToSelected();
                    app.repaint();
                }
            }
        }

    }

    /**
     * Clears leftovers of any earlier stream first. The thread is created but not started until
     * the offer arrives. Progress dialog 67, when dismissed, cancels through onExit.
     */
    private void startIbbDownload() {
        resetStreamState();
        app.showSimpleDialog(67, this);
        ibbActive = true;
        transferAborted = false;
        transferThread = new ProgressThread(this);
        app.getNetworkManager().setMessageListener(this);
        app.getNetworkManager().sendGetIbbFile(currentFile.from);
    }

    /**
     * Data is kept only when the stream was not aborted and both the thread and a buffer exist; an
     * aborted stream leaves audioData null. The counters and sequence go back to their start
     * values every time.
     */
    private void resetStreamState() {
        try {
            if (!transferAborted) {
                if (transferThread != null && pendingData != null) {
                    audioData = pendingData.toByteArray();
                }
            } else {
                audioData = null;
            }

            lastChunkIndex = '\uffff';
            ibbActive = false;
            pendingData = null;
            bufferedBytes = 0L;
            chunkCount = 0;
            // Wakes the progress thread so that it sees the stream's end and stops.
            if (transferThread != null) {
                synchronized (transferThread) {
                    transferThread.notify();
                }
            }
            transferThread = null;
            isPlaying = false;
        } catch (OutOfMemoryError e) {
            MainController.showOutOfMemory();
        }

    }

    // Requires free heap to exceed twice the announced file size
    private boolean hasEnoughMemory(int requiredBytes) {
        // Runs the garbage collector so freeMemory is as current as the runtime allows. Example:
        // 300000 announced bytes need more than 600000 bytes free, because 100·free is compared
        // with 200·size.
        Runtime.getRuntime().gc();
        long freeMemory = Runtime.getRuntime().freeMemory();
        int factor = 100;
        return (long) factor * freeMemory > (long) (2 * factor) * bufferedBytes;
    }

    /**
     * Loads the four icons once; later calls keep the cached array.
     */
    private void loadTypeIcons() {
        if (typeIcons == null) {
            typeIcons = new Image[4];
            typeIcons[0] = app.getMediaHelper().loadImage("filesimage");
            typeIcons[1] = app.getMediaHelper().loadImage("filessound");
            typeIcons[2] = app.getMediaHelper().loadImage("filesvideo");
            typeIcons[3] = app.getMediaHelper().loadImage("filesvoice");
        }

    }

    /**
     * Maps a kind to its typeIcons index, with -1 for unknown kinds; a null kind throws
     * NullPointerException.
     */
    private int mediaTypeIndex(String kind) {
        int index = -1;
        if (kind.equals("audio")) {
            index = 1;
        } else if (kind.equals("image")) {
            index = 0;
        } else if (kind.equals("video")) {
            index = 2;
        } else if (kind.equals("voicemessage")) {
            index = 3;
        }

        return index;
    }

    /**
     * These package-level static accessors expose private state; each takes the instance
     * explicitly, except isIbbActive, which reads the shared static flag.
     */
    static long getBufferedBytes(ChatController c) {
        return c.bufferedBytes;
    }

    static int getChunkCount(ChatController c) {
        return c.chunkCount;
    }

    static void setChunkCount(ChatController c, int count) {
        c.chunkCount = count;
    }

    static void nextChunkCount(ChatController c) {
        c.chunkCount++;
    }

    static boolean isIbbActive() {
        return ibbActive;
    }

    static int getAudioLength(ChatController c) {
        return c.audioLength;
    }

    static boolean isPlayingAudio(ChatController c) {
        return c.isPlaying;
    }

    static Image getPhotoImage(ChatController c) {
        return c.photoImage;
    }

    static void setPhotoImage(ChatController c, Image image) {
        c.photoImage = image;
    }
}
