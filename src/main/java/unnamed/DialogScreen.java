/*
 * Shows a modal message screen whose layout, soft-key labels, timeout and key handling are all
 * chosen by one integer dialog type. The constructors only store state, and resetContent later
 * builds the components for the type. Most types get a single AlertDialog. Types 8 to 10 get a
 * list of connection choices, types 36 and 37 get a call notice, and transfer and voice types get
 * a progress gauge. resetContent then sets labels through refresh and starts any timeout through
 * startTimeoutTimer. The key callbacks branch on the same type: some act on the application
 * controller directly, while the rest report to the DialogListener through onEnter or onExit.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogScreen extends BaseScreen {

	/**
	 * Drives every branch in this class; it is set by the constructors and reassigned only in
	 * onRightSoftkey, from 32 to 39.
	 */
	private int dialogType;
	/**
	 * Main component for most types; it stays null for types 8 to 10, 36 and 37, so methods
	 * outside resetContent check it for null before use.
	 */
	private AlertDialog dialog;
	/**
	 * Must be non-null for types 4 to 6, 17, 35, 58 to 61 and 66, whose texts or actions read its
	 * display name; types 36 and 37 accept null.
	 */
	private RosterContact contact;
	/**
	 * Text component of the call notice built for types 36 and 37.
	 */
	private WrappedText detailLabel;
	/**
	 * Replaced by each startTimeoutTimer that schedules a task; it stays null until a timed type
	 * first schedules one.
	 */
	protected Timer timer;
	/**
	 * Told the dialog type through onEnter or onExit for types this screen does not handle itself;
	 * it may be null, and each call checks it.
	 */
	private DialogListener listener;
	/**
	 * These choice items are static, so all instances share them and they refer to the most
	 * recently built connection or call screen; onSelect compares the focused component with them
	 * by reference.
	 */
	private static ChoiceItem alwaysUseOption;
	private static ChoiceItem httpOption;
	private static ChoiceItem socketOption;
	/**
	 * Only types 36 and 37 create this item, and they are the only types whose soft keys call
	 * saveDontShowSetting, which reads it.
	 */
	private static ChoiceItem dontShowOption;
	private static ChoiceItem webOption;
	
	private WrappedText socketLabel;

	/**
	 * Body text; the four-argument constructor turns null into an empty string.
	 */
	protected String text;

	/**
	 * Title used by the waiting and default layouts; resetContent replaces null with a fixed
	 * default before choosing the layout.
	 */
	private String title2;

	/**
	 * When non-null, the waiting types 1, 16 and 38 list these strings in their dialog instead of
	 * the body text.
	 */
	private String[] options;

	/**
	 * Progress gauge for the transfer, recording and playback types; getProgressValue and
	 * getProgressMax read it.
	 */
	private Gauge gauge;
	
	/**
	 * Only stores state and sets hint visibility; contact and text are read later, when
	 * resetContent builds the components.
	 */
	public DialogScreen (int type, RosterContact contact, String text2, DialogListener listener2) {
		this.dialogType = type;
		this.contact = contact;
		if (text2 != null) {
			this.text = text2;
		} else {
			this.text = "";
		}
		this.listener = listener2;
		arrangeByType();
	}
	
	/**
	 * Same as the four-argument constructor, but the extra string becomes title2.
	 */
	public DialogScreen (int i, RosterContact contact2, String string, String text2, DialogListener listener2)  {
		this(i, contact2, text2, listener2);
		this.listener = listener2;
		this.title2 = string;
	}
	
	/**
	 * The string becomes the title and the text is empty, because it is passed in the title
	 * position. For example, type 1 with title "X" and options keeps "X" and lists the options in
	 * its dialog.
	 */
	public DialogScreen(int type, String string, String[] options2, DialogListener listener2) {
		this(type, null, string, null, listener2);
		this.options = options2;
		
	}

	/**
	 * The hint is shown only for the connection choice types 8 to 10 and the call notices 36 and
	 * 37.
	 */
	private void arrangeByType() {
		if (dialogType == 8 || dialogType == 9 || dialogType == 10 || dialogType == 36 || 
				dialogType == 37) {
			hintVisible = true;
		} else {
			hintVisible = false;
		}
	}

	/**
	 * Cancels any pending timeout each time the screen appears and resets the dialog; a timeout is
	 * started again only by resetContent or restartTimer.
	 */
	public void onShow() {
		cancelTimer();
		if (dialog != null) {
			dialog.reset(true);
		}
	}

	/**
	 * Stops only the dialog's own timer; the screen's timeout Timer keeps running here.
	 */
	public void onHide() {
		if (dialog != null) {
			dialog.stopTimer();
		}
	}

	/**
	 * Builds the components for the current type with addComponent, then sets the labels and the
	 * timeout, so it must run after the constructor has fixed the type, text and contact.
	 */
	public void resetContent() {
		String detailText;
		
		if (title2 == null) {
			title2 = "Talkwave";
		}
		
		// Height handed to the dialog; layouts with an extra item above the dialog subtract that
		// item's height.
		int h = contentHeight - 4;
		switch (dialogType) {
			case 1:
			case 16:
			case 38:
				// A title given by the caller is kept, and only the default is swapped. For
				// example, type 16 with no title shows the disconnect message, while types 1 and
				// 38 show the generic wait message.
				if (title2 == null || title2.equals("Talkwave")) {
					title2 = "Veuillez patienter...";
					if (dialogType == 16) {
						title2 = "Déconnexion en cours...";
					}
				}
				// The options constructor path leaves text empty, so the options list replaces the
				// body.
				if (options != null) {
					dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, options, null, null, true, title2);
				} else {
					dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, text, null, true, true, null, true, title2);
				}
				addComponent(dialog);
				break;
			case 4:
			case 5:
			case 6:
				// Incoming contact event: the display name, then a blank line, then the caller's
				// text.
				detailText = "" + contact.displayName + " dit :" + "\n\n" + text;

				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, detailText, null, false, true, null, false, "Buzz");
				addComponent(dialog);
				break;
			case 8:
			case 9:
			case 10:
				String string;
				String text1;
				String text2;
				// Only the first two labels depend on which transport failed; the web option and
				// the checkbox are the same for all three types.
				if (dialogType == 9) {
					string = "La connexion du socket a échoué !";
					text1 = "Relancer la connexion du socket";
					text2 = "Utiliser la connexion HTTP";
				} else if (dialogType == 10) {
					string = "La connexion du HTTP a échoué !";
					text1 = "Utiliser la connexion du socket";
					text2 = "Relancer la connexion HTTP";
				} else {
					string = "Choisir une connexion :";
					text1 = "Utiliser la connexion du socket";
					text2 = "Utiliser la connexion HTTP";
				}
				// No AlertDialog is built for these types, so dialog stays null and scrolling and
				// progress use the base behaviour.
				socketLabel = new WrappedText(screenWidth / 2, 17, 2, 0, 2, 2, this, string, titleFont);
				addComponent(socketLabel);
				socketOption = new ChoiceItem(0, 20, 4, 0, 2, 2, this, titleFont, app.getMediaHelper().loadImage("nimbuzzonline"), null, null, text1);
				addComponent(socketOption);
				httpOption = new ChoiceItem(0, 20, 2, 0, 2, 2, this, titleFont, app.getMediaHelper().loadImage("nimbuzzonline"), null, null, text2);
				addComponent(httpOption);
				webOption = new ChoiceItem(0, 20, 2, 0, 2, 2, this, titleFont, app.getMediaHelper().loadImage("nimbuzzonline"), null, null, "Utiliser Talkwave Web");
				addComponent(webOption);
				// The "always use" checkbox that onSelect reads to decide whether to persist the
				// chosen transport.
				alwaysUseOption = new ChoiceItem(0, 20, 8, 2, 2, 2, this, titleFont, 1, "Toujours utiliser cette connexion");
				addComponent(alwaysUseOption);
				// Pre-checked when a startup mode is already stored, which is any startupMode
				// above 0 as written by onSelect.
				if (app.getDefaultEntry().startupMode > 0) {
					alwaysUseOption.setChecked(true);
				}
				break;
			case 11:
			case 12:
			case 13:
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, "La connexion a échoué. Faible couverture réseau (temporaire) ou paramètres réseau incorrects sur le téléphone. Ajustez les paramètres sur  http://services.talkwave.example/redir/mobile/website ou utilise Talkwave Web sur http://m.talkwave.example ", null, false, true, null, false, "Informations");
				addComponent(dialog);
				break;
			case 14:
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, text, null, false, true, null, false, "Informations");
				addComponent(dialog);
				break;
			case 17:
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, "Vous êtes déconnecté(e) de " + contact.displayName + ". Voulez-vous vous reconnecter ?", null, false, true, null, false, "Question");
				addComponent(dialog);
				break;
			case 18:
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, "Dans 10 secondes, vous serez redirigé(e) vers Talkwave Web. Appuyez sur « Autre » pour choisir une autre façon d’utiliser Talkwave.", null, false, true, null, false, "Informations");
				addComponent(dialog);
				break;
			case 19:
				Image gtalkicon = app.getMediaHelper().loadImage("gtalkonline");
				ImageTextItem gtalkItem = new ImageTextItem(2, 20, 4, 0, 0, 0, this, gtalkicon, RosterContact.protocolDisplayName("gtalk"), softkeyFont);
				addComponent(gtalkItem);
				// The service row sits above the dialog, so the dialog's height shrinks by the
				// row's preferred height.
				h -= gtalkItem.getPreferredHeight();
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, "Vous pouvez ajouter les contacts Google Talk en sélectionnant « Ajouter un nouveau contact » dans le menu principal.", null, false, true, null, false, "Informations");
				addComponent(dialog);
				break;
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 34:
			case 65:
				String serviceName = null;
				Image image = null;
					// The inner cases match the outer labels one to one, so image and serviceName
					// are always set before use.
					switch (dialogType) {
						case 20:
							image = app.getMediaHelper().loadImage("aimonline");
							serviceName = RosterContact.protocolDisplayName("aim");
							break;
						case 21:
							image = app.getMediaHelper().loadImage("icqonline");
							serviceName = RosterContact.protocolDisplayName("icq");
							break;
						case 22:
							image = app.getMediaHelper().loadImage("yahooonline");
							serviceName = RosterContact.protocolDisplayName("yahoo");
							break;
						case 23:
							image = app.getMediaHelper().loadImage("skypeonline");
							serviceName = RosterContact.protocolDisplayName("skype");
							break;
						case 24:
							image = app.getMediaHelper().loadImage("gtalkonline");
							serviceName = RosterContact.protocolDisplayName("gtalk");
							break;
						case 25:
							image = app.getMediaHelper().loadImage("hyvesonline");
							serviceName = RosterContact.protocolDisplayName("hyves");
							break;
						case 26:
							image = app.getMediaHelper().loadImage("xmpponline");
							serviceName = RosterContact.protocolDisplayName("xmpp");
							break;
						case 34:
							image = app.getMediaHelper().loadImage("msnonline");
							serviceName = RosterContact.protocolDisplayName("msn");
							break;
						case 65:
							image = app.getMediaHelper().loadImage("gadugaduonline");
							serviceName = RosterContact.protocolDisplayName("gadugadu");
							break;
					}
					ImageTextItem serviceItem = new ImageTextItem(2, 20, 8, 0, 8, 0, this, image, serviceName, softkeyFont);
					// The service row is handed to the dialog and its height is taken from h, so
					// the row and the text share the available space.
					dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h - serviceItem.getPreferredHeight(), titleFont, "Le service " + serviceName + " n’est pas (encore) en cours d’exécution. Il sera bientôt disponible !  ", null, false, true, serviceItem, false, "Informations");
					addComponent(dialog);
				
				break;
			case 28:
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, "Bienvenue dans Talkwave !\n\nSélectionnez « Démarrer le test » pour tester votre connexion de données.", null, false, true, null, false, "Informations");
				addComponent(dialog);
				break;
			case 29:
			case 30:
			case 31:
				// Only type 29, the in-progress connection, passes true for this flag; types 30
				// and 31 differ only in their title.
				boolean indicator = false;
				String title = "Informations";
				if (dialogType == 29) {
					indicator = true;
					title = "Connexion en cours...";
				} else if (dialogType == 31) {
					title = "Erreur";
				}
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, text, null, false, true, null, indicator, title);
				addComponent(dialog);
				break;
			case 32:
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, "Grâce à Talkwave, vous pouvez également appeler et discuter sur d’autres réseaux de messagerie instantanée.\n\nVoulez-vous vous inscrire dans d’autres communautés ?", null, false, true, null, false, "Question");
				addComponent(dialog);
				break;
			case 35:
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, "Vous avez été déconnecté(e) de " + contact.displayName + " car vous vous êtes connecté(e) depuis un autre lieu.", null, false, true, null, false, "Informations");
				addComponent(dialog);
				break;
			case 36:
			case 37:
				String name = null;
				if (contact != null) {
					name = contact.displayName;
				}
				// A call with no contact, or a contact without a display name, is labelled with
				// the group fallback.
				if (name == null) {
					name = "Groupe";
				}
				// Truncated to the screen width with the soft-key font so the title fits on one
				// line.
				setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Appel à " + name + ""));
				dontShowOption  = new ChoiceItem(0, 20, 6, 2, 2, 2, this, titleFont, 1, "Ne plus afficher ce message");
				addComponent(dontShowOption);
				String detailText0 = "Vous créez un appel à l’aide de Talkwave Voice. Cela signifie que vous passez un appel local sur notre serveur à partir duquel nous vous connectons gratuitement au numéro que vous avez saisi. Où que ce soit dans le monde. C’est pour cette raison que seules les minutes locales vous seront facturées pour cet appel. Veuillez patienter...";
				
				// Type 37 is the direct-call variant, and its notice names the callee instead of
				// describing the server call.
				if (dialogType == 37) {
					detailText0 = "Vous passez un appel direct à " + name + ". Sur certains téléphones, vous pouvez manuellement rebasculer sur Talkwave ou démarrer Talkwave après l’appel.";
				}
				detailLabel = new WrappedText(0, 20, 4, 4, 2, 2, this, detailText0, titleFont);
				addComponent(detailLabel);

				// A second label below the fixed notice shows the caller-supplied text.
				detailLabel = new WrappedText(0, 20, 4, 4, 2, 2, this, text, titleFont);
				addComponent(detailLabel);
				break;
			case 39:
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, "Vous pouvez aussi rencontrer de nouveaux amis avec Talkwave. Voulez-vous personnaliser votre profil afin que vos amis puissent vous trouvez?", null, false, true, null, false, "Question");
				addComponent(dialog);
				break;
			case 43:
			case 44:
			case 46:
				detailText = text;
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, detailText, null, false, true, null, false, "Question");
				addComponent(dialog);
				break;
			case 45:
				setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Numéro de téléphone"));
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, text, null, false, true, null, false, "Informations");
				addComponent(dialog);
				break;
			case 47:
			case 48:
				detailText = text;
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, detailText, null, false, true, null, false, "Question");
				addComponent(dialog);
				break;
			case 51:
			case 52:
			case 67:
				// Types 51, 52 and 67 share this gauge layout and differ only in the two texts
				// passed to the dialog.
				int id = 6;
				gauge = new Gauge(0, 17, 2, 0, id, id, this, titleFont, null, titleFont.getHeight());
				gauge.setLocked(true);
				gauge.setAutoApply(false);
				String detailText1 = "Envoi du fichier en cours...";
				String detailText2 = "Le fichier est en cours d’envoi. Selon sa taille, cette opération peut durer quelques minutes.";
				if (dialogType == 52){
					detailText1 = "Envoyer un message";
					detailText2 = "Le message vocal est en cours d'envoi. Cela peut prendre du temps selon la taille du fichier.";
				}
				if (dialogType == 67) {
					detailText1 = "Fichier en cours de téléchargement...";
					detailText2 = "Le fichier est en cours de téléchargement. Cela peut prendre quelques minutes selon la taille du fichier.";
				}				
				
				// Gauge-style constructor: the gauge, a flag, then a header line and a body line.
				dialog = new AlertDialog(this,
						getScreenWidth() - 5,
						h,
						titleFont, gauge, true,
						detailText1,
						detailText2
						);
				addComponent(dialog);
				break;
			case 53:
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, "Le navigateur sera lancé pour télécharger le fichier. Voulez-vous continuer ?", null, false, true, null, false, "Question");
				addComponent(dialog);
				break;
			case 54:
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, "Le navigateur sera lancé pour aller sur la page d’assistance de Talkwave. Voulez-vous continuer ?", null, false, true, null, false, "Question");
				addComponent(dialog);
				break;
			case 58:
				setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Message vocal à " + contact.displayName + ""));
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, 
						PromptText.format(5, 
								new String[]{"Débuter l'enregistrement", contact.displayName, TextUtils.formatSeconds(30000L)}
						), 
						null, false, true, null, false, "Message vocal ");
				addComponent(dialog);
				break;
			case 59:
			case 63:
				// Recording layouts: 59 records a voice message to the contact and 63 records the
				// audio test; they differ in title and total duration.
				String title1;
				if (dialogType == 59) {
					title1 = TextUtils.truncateText(softkeyFont, screenWidth, "Message vocal à " + contact.displayName + "");
				} else {
					title1 = TextUtils.truncateText(softkeyFont, screenWidth, "Test audio");
				}
				setTitle(title1);
				int i1 = 6;
				gauge = new Gauge(0, 17, 2, 0, i1, i1, this, titleFont, null, titleFont.getHeight());
				gauge.setLocked(true);
				gauge.setAutoApply(false);
				dialog = new AlertDialog(
						this,
						getScreenWidth() - 5,
						h,
						titleFont, gauge, false,
						title1,
						"Enregistrement"
				);
				// Each recording dialog is drawn in red, with a clock that updates against a total
				// duration.
				dialog.setColor(0xFF0000);
				dialog.setClockVisible(true);
				dialog.setUpdateTime(true);
				// A voice message records against 30000, the same value formatted into the type 58
				// prompt, while the test records against 5000.
				if (dialogType == 59) {
					dialog.setTotal(30000L);
				} else {
					dialog.setTotal(5000L);
				}
				dialog.setProgressActive(true);
				addComponent(dialog);
				break;
			case 60:
			case 64:
				String title0;
				if (dialogType == 60) {
					title0 = TextUtils.truncateText(softkeyFont, screenWidth, "Message vocal à " + contact.displayName + "");
				} else {
					title0 = TextUtils.truncateText(softkeyFont, screenWidth, "Test audio");
				}
				setTitle(title0);
				int idd = 6;
				gauge = new Gauge(0, 17, 2, 0, idd, idd, this, titleFont, null, titleFont.getHeight());
				gauge.setLocked(true);
				gauge.setAutoApply(false);
				dialog = new AlertDialog(
						this,
						getScreenWidth() - 5,
						h,
						titleFont, gauge, false,
						title0,
						"Ecouter votre message enregistré"
				);
				// Playback total comes from the application's recorded duration, not from a
				// constant.
				dialog.setTotal(app.getDuration());
				dialog.setProgressActive(true);
				addComponent(dialog);
				break;
			case 61:
				setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Message vocal à " + contact.displayName + ""));
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, 
						"Le téléphone n'a pas pu enregistrer votre voix. Essayez de parler plus fort ou plus près de votre téléphone.", 
						null, false, true, null, true, "Informations");
				addComponent(dialog);
				break;
			case 62:
				setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Test audio"));
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont,
						"Avant d'envoyer votre premier message vocal, Talkwave doit vérifier si votre téléphone prend en charge les enregistrements audios. Veuillez parler après avoir appuyé sur " 
								+ "Débuter l'enregistrement" + "", 
						null, false, true, null, false, "Informations");
				addComponent(dialog);
				break;
			case 66:
				int ip = 6;
				gauge = new Gauge(0, 17, 2, 0, ip, ip, this, titleFont, null, titleFont.getHeight());
				gauge.setLocked(true);
				// Unlike the other gauges, the type 66 playback gauge has autoApply set to true.
				gauge.setAutoApply(true);
				dialog = new AlertDialog(
						this,
						getScreenWidth() - 5,
						h,
						titleFont, gauge, false,
						"Jouer",
						"Message vocal de " + contact.displayName + ""
				);
				addComponent(dialog);
				break;
			case 68:
			case 69:
				String detailText3;
				setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Erreur"));
				detailText3 = "Erreur de téléchargement du message vocal.";
				if (dialogType == 69) {
					detailText3 = "Désolé, le fichier n'a pas pu être téléchargé entièrement car la mémoire disponible est insuffisante. Il est possible que vous ne puissiez pas écouter le message en entier.";
				}
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, detailText3, null, false, true, null, false, "Informations");
				addComponent(dialog);
				break;
			default:
				// Starts from the truncated title2, then fixed types override it; for example,
				// type 40 is always titled as an error whatever title2 holds.
				String defaultTitle = TextUtils.truncateText(titleFont, screenWidth, title2);
				if (dialogType == 2
						|| dialogType == 3
						|| dialogType == 38
						|| dialogType == 49) {
					defaultTitle = "Informations";
				} else if (dialogType == 7) {
					defaultTitle = "Question";
				} else if (dialogType == 40) {
					defaultTitle = "Erreur";
				}
				dialog = new AlertDialog(true, 2, 2, this, getScreenWidth() - 5, h, titleFont, text, null, false, true, null, false, defaultTitle);
				addComponent(dialog);
				break;
		}
		// Soft-key labels are set before the timer starts, because startTimeoutTimer may schedule a
		// timeout straight away.
		refresh();
		startTimeoutTimer();
	}

	/**
	 * Only types 1, 2, 16, 18 and 64 are timed; for example, type 2 runs its ConnectionTimeoutTask
	 * after 2000 ms and type 1 after 60000 ms. Other types leave time at 0 and schedule nothing.
	 * Callers cancel any running timer first, as restartTimer does.
	 */
	public void startTimeoutTimer() {
		// Delay in milliseconds after which a timed dialog fires its timeout task
		int time = 0;
		switch (dialogType) {
			case 1:
				time = 60000;
				break;
			case 2:
				time = 2000;
				break;
			case 16:
				time = 10000;
				break;
			case 18:
				time = 10000;
				break;
			case 64:
				time = 6500;
				break;
		}
		if (time != 0) {
			timer = new Timer();
			timer.schedule(new ConnectionTimeoutTask(this), time);
		}
	}

	/**
	 * java.util.Timer cannot be rescheduled once cancelled. A new Timer is created on every
	 * startTimeoutTimer.
	 */
	public void cancelTimer() {
		// The field keeps the cancelled Timer; cancelling a java.util.Timer again has no effect,
		// so repeated calls do no harm.
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Cancels before scheduling so only one timeout task is pending for this screen.
	 */
	public void restartTimer() {
		cancelTimer();
		startTimeoutTimer();
	}

	/**
	 * Draws nothing itself; the visible content is made of the components added in resetContent.
	 */
	public void paintContent(Graphics graphics) {
		
	}

	/**
	 * Consumes no key here.
	 */
	public boolean onKey(int keyCode, int type) {
		return false;
	}

	/**
	 * Menu entries exist only for type 31, set in refresh: id 1 restarts the network client and id
	 * 2 opens the web client. Both steps check app for null first.
	 */
	public void onShow(MenuItem item) {
		int code = item.id;
		if (dialogType == 31) {
			switch (code) {
				case 1:
					if (this.app != null) {
						ChatClient client = this.app.getNetworkManager();
						if (client != null) {
							client.restart();
						}
					}
					break;
				case 2:
					if (this.app != null) {
						this.app.openWebClient();
					}
					break;
			}
		}
	}

	/**
	 * Incoming-event types 4, 5 and 6 start a call, open the contact or open message folder 1.
	 * Connection choices move on to the matching failure screen, with 9 to 11, 10 to 12 and 8 to
	 * 13.
	 */
	public void onLeftSoftkey() {
		if (dialogType == 4) { 
			app.getCallController().startCall(contact, false);
		} else if (dialogType == 5) {
			app.showEntry((Object) contact);
		} else if (dialogType == 6) {
			app.showMessageFolder(1);
		} else if (dialogType == 9) {
			app.showConfirm(11, null, null, null);
		} else if (dialogType == 10) {
			app.showConfirm(12, null, null, null);
		} else if (dialogType == 8) {
			app.showConfirm(13, null, null, null);
		} else if (dialogType == 18) {
			// Cancels the countdown and stops the spinner before another confirm screen opens, so
			// the scheduled task does not run afterwards.
			if (timer != null) {
				timer.cancel();
			}
			if (dialog != null && dialog.getSpinner() != null) {
				dialog.getSpinner().stop();
			}
			app.showConfirm(8, null, null, null);
		} else if (dialogType == 32) {
			// Marks the first run as done and saves it before opening the account settings, so the
			// question is recorded as answered.
			AppSettings defaultEntry = app.getDefaultEntry();
			defaultEntry.firstRunDone = true;
			RecordStorage.saveSettings(defaultEntry);
			app.showAccountSettings(20);
		} else if (dialogType == 28) {
			app.restartClient();
		} else if (dialogType == 30) {
			app.routeStartup();
		} else if (dialogType == 37 || dialogType == 36) {
			// The call notice saves the checkbox before the listener goes on with the call.
			saveDontShowSetting();
			if (listener != null) {
				listener.onEnter(dialogType);
			}
		} else if (dialogType == 39) {
			AppSettings defaultEntry = app.getDefaultEntry();
			defaultEntry.firstRunDone = true;
			// Type 39 also stores the current version name along with the first-run flag before
			// the profile request.
			defaultEntry.versionName = Quabedor.getVersion();
			RecordStorage.saveSettings(defaultEntry);
			app.requestProfile((String) null, 7);
		} else if (dialogType != 20
				&& dialogType != 21
				&& dialogType != 22
				&& dialogType != 23
				&& dialogType != 24
				&& dialogType != 34
				&& dialogType != 25
				&& dialogType != 26
				&& dialogType != 65
				&& dialogType != 67) { 
			if (listener != null) {
				listener.onEnter(dialogType);
			}
		}
}

	/**
	 * Failure screens 11, 12 and 13 go back to confirm screens 9, 10 and 8, the reverse of the
	 * left-key mapping in onLeftSoftkey.
	 */
	public void onRightSoftkey() {
		if (dialogType == 11) {
			this.app.showConfirm(9, null, null, null);
		} else if (dialogType == 12) {
			this.app.showConfirm(10, null, null, null);
		} else if (dialogType == 13) {
			this.app.showConfirm(8, null, null, null);
		} else if (dialogType == 4 
				|| dialogType == 5
				|| dialogType == 6) {
			// Ignoring an incoming event moves on to the next view without telling the listener.
			this.app.showNextView();
		} else if (dialogType == 32) {
			AppSettings defaultEntry = app.getDefaultEntry();
			defaultEntry.firstRunDone = true;
			RecordStorage.saveSettings(defaultEntry);
			// Follow up with the profile question on the same screen
			dialogType = 39;
			// Recomputes hint visibility for the new type; 39 is not a hinted type, so the hint
			// turns off.
			arrangeByType();
			close();
		} else if (dialogType == 31
				|| dialogType == 30
				|| dialogType == 29
				|| dialogType == 28
				|| dialogType == 10
				|| dialogType == 9) {
			Quabedor.exitApp();
		} else if (dialogType == 35) {
			if (listener != null) {
				listener.onExit(dialogType);
			}
		} else if (dialogType == 37 || dialogType == 36) {
			saveDontShowSetting();
			if (listener != null) {
				listener.onExit(dialogType);
			}
		} else if (dialogType == 39) {
			AppSettings defaultEntry = app.getDefaultEntry();
			defaultEntry.firstRunDone = true;
			defaultEntry.versionName = Quabedor.getVersion();
			RecordStorage.saveSettings(defaultEntry);
			this.app.finishProfile();
		} else if (dialogType != 3
				&& dialogType != 40
				&& dialogType != 45
				&& dialogType != 44
				&& dialogType != 43
				&& dialogType != 46
				&& dialogType != 47
				&& dialogType != 48) {
			if (timer != null) {
				timer.cancel();
			}
			if (dialog != null && dialog.getSpinner() != null) {
				dialog.getSpinner().stop();
			}
			if (listener != null) {
				listener.onExit(dialogType);
			}
		} else if (dialogType != 3
				&& dialogType != 40
				&& dialogType != 45) {
			if (listener != null) {
				listener.onExit(dialogType);
			}
		}
		// Runs after the branch above has already notified the listener for 8 and 18, so
		// the listener sees the key before the application quits.
		if (dialogType == 18
				|| dialogType == 8) {
			Quabedor.exitApp();
		}
	}
	
	/**
	 * Writes storage only when the checkbox differs from the stored flag, so pressing a key with
	 * the setting unchanged causes no save.
	 */
	private void saveDontShowSetting() {
		if (app.getDefaultEntry().hideCallNotice != dontShowOption.isChecked()) {
			app.getDefaultEntry().hideCallNotice = dontShowOption.isChecked();
			RecordStorage.saveSettings(app.getDefaultEntry());
		}
	}

	/**
	 * With "always" checked, socket focus stores startupMode 1, HTTP focus stores 2 and any other
	 * focus, including the web option, stores 3. Unchecked stores 0. Settings are saved before any
	 * connection starts.
	 */
	public void onSelect() {
		if (dialogType == 9
				|| dialogType == 10
				|| dialogType == 8) {
			AppSettings defaultEntry = this.app.getDefaultEntry();
			if (alwaysUseOption.isChecked()) {
				if (getFocusedComponent() == socketOption) {
					defaultEntry.startupMode = 1;
				} else if (getFocusedComponent() == httpOption) {
					defaultEntry.startupMode = 2;
				} else {
					defaultEntry.startupMode = 3;
				}
			} else {
				defaultEntry.startupMode = 0;
			}
			RecordStorage.saveSettings(defaultEntry);
			// Socket and HTTP set the client's connection mode (1 or 2) before starting the
			// connection; the web option opens the web client instead.
			if (getFocusedComponent() == socketOption) {
				this.app.getNetworkManager().setConnectionMode(1);
				app.startConnection(app, true);
			} else if (getFocusedComponent() == httpOption) {
				this.app.getNetworkManager().setConnectionMode(2);
				app.startConnection(app, true);
			} else if (getFocusedComponent() == webOption) {
				app.openWebClient();
			}
		}
	}

	/**
	 * Sets the soft-key labels for the current type; a null label sets no text for that key.
	 */
	public void refresh() {
		switch (dialogType) {
			case 2:
			case 3:
			case 40:
			case 45:
			case 49:
			case 68:
			case 69:
				setRightLabel(null);
				setLeftLabel("OK");
				break;
			case 7:
			case 14:
			case 17:
			case 32:
			case 39:
			case 43:
			case 44:
			case 46:
			case 47:
			case 48:
			case 53:
			case 54:
				setRightLabel("Non");
				setLeftLabel("Oui");
				break;
			case 8:
			case 9:
			case 10:
				setRightLabel("Quitter");
				setLeftLabel("Aide");
				break;
			case 4:
			case 5:
			case 6:
				setRightLabel("Ignorer");
				setLeftLabel("Accepter");
				break;
			// Failure screens 11 to 13 set only the right key, which onRightSoftkey maps back to
			// the connection choice.
			case 11:
			case 12:
			case 13:
				setRightLabel("Précédent");
				break;
			// Type 16 sets neither key, so whatever labels are already set stay.
			case 16:
				break;
			case 28:
				setRightLabel("Quitter");
				setLeftLabel("Démarrer un test");
				break;
			case 31:
				// Ids 1 and 2 are the codes that onShow(MenuItem) handles for this type.
				MenuItem[] menuEntries = new MenuItem[2];
				menuEntries[0] = new MenuItem(1, "Redémarrer le test");
				menuEntries[1] = new MenuItem(2, "Client Web Talkwave");
				setMenuEntries(menuEntries);
				setRightLabel("Quitter");
				break;
			case 30:
				setRightLabel("Quitter");
				setLeftLabel("Continuer");
				break;
			case 18:
				setRightLabel("Quitter");
				setLeftLabel("Autre");
				break;
			case 33:
				setRightLabel("Quitter");
				setLeftLabel(null);
				break;
			case 37:
			case 36:
				setRightLabel("Annuler");
				setLeftLabel("Appeler");
				break;
			case 58:
			case 61:
				setRightLabel("Annuler");
				setLeftLabel("Débuter l'enregistrement");
				break;
			case 59:
				setRightLabel("Arrêter ");
				setLeftLabel(null);
				break;
			case 62:
				setRightLabel("Annuler");
				setLeftLabel("Débuter l'enregistrement");
				break;
			case 60:
			case 64:
			case 66:
				setRightLabel("Arrêter ");
				setLeftLabel(null);
				break;
			default:
				setLeftLabel(null);
				setRightLabel("Annuler");
				break;
		}
	}

	/**
	 * Falls back to the base scrollbar unless the dialog exists, has a header spinner and scrolls;
	 * otherwise the track starts below the header.
	 */
	protected void paintScrollbarLine(Graphics g, int scrollbarX) {
		if (dialog == null || dialog.getSpinner() == null || !dialog.isScrollable()) {
			super.paintScrollbarLine(g, scrollbarX);
		} else {
			// Scrollbar starts below the dialog header, which does not scroll
			g.drawLine(
					scrollbarX,
					titleHeight + dialog.getSpinner().getPreferredHeight() + 3,
					scrollbarX,
					screenHeight - softkeyHeight);
		}
	}

	/**
	 * Maps the dialog's scroll offset into the track below the header: y = (contentHeight - header
	 * - 2) * offset / total. For example, contentHeight 200, header 20, offset 50 and total 360
	 * give y = 178 * 50 / 360 = 24, because integer division truncates. getTotalHeight must not be
	 * zero here.
	 */
	protected int getScrollbarThumbY() {
		if (dialog == null || dialog.getSpinner() == null || !dialog.isScrollable()) {
			return super.getScrollbarThumbY();
		} else {
			int y = (contentHeight - dialog.getSpinner().getPreferredHeight() - 2) * this.getScrollOffset() / (this.getTotalHeight());
			int thumbY = titleHeight + dialog.getSpinner().getPreferredHeight() + 3 - y;
			// Moves the thumb up one pixel when its bottom would pass the line just above the soft
			// keys.
			if (thumbY + scrollbarHeight > screenHeight - softkeyHeight - 1) {
				thumbY--;
			}
			return thumbY;
		}
	}
	
	/**
	 * When the dialog scrolls, its own offset replaces the screen's, so the scrollbar follows the
	 * dialog's content.
	 */
	protected int getScrollOffset() {
		if (dialog == null || !dialog.isScrollable()) {
			return super.getScrollOffset();
		} else {
			return dialog.getScrollOffset();
		}
	}
	
	/**
	 * Uses the dialog's content height as the total when it scrolls, matching the offset taken
	 * from the dialog.
	 */
	protected int getTotalHeight() {
		if (dialog == null || !dialog.isScrollable()) {
			return super.getTotalHeight();
		} else {
			return dialog.getContentHeight();
		}
	}
	
	/**
	 * Only the plain connection choice (type 8) wraps around; types 9 and 10 do not.
	 */
	public boolean canWrapAround() {
		return dialogType == 8;
	}

	/**
	 * Also stored in title2, so a later resetContent uses the new title.
	 */
	public void setTitle2(String text2) {
		this.title2 = text2;
		if (dialog != null) {
			dialog.setSpinnerText(text2);
		}
	}
	
	/**
	 * Only transfer and playback types pass progress to the dialog, on the gauge scale given by
	 * getProgressMax; other types ignore the call.
	 */
	public void setProgress(int progress) {
		if ((dialogType == 67
			|| dialogType == 66
			|| dialogType == 51
			|| dialogType == 52) && dialog != null) {
			dialog.setProgress(progress);
		}
	}
	
	/**
	 * The recording types 59 and 63 are cleared here as well, though setProgress ignores them.
	 */
	public void finishProgress() {
		if ((dialogType == 67 
			|| dialogType == 66
			|| dialogType == 51
			|| dialogType == 52
			|| dialogType == 59
			|| dialogType == 63) && dialog != null) {
			dialog.clearProgress();
		}
	}
	
	/**
	 * Returns 0 for types without a tracked gauge, or when no gauge was built.
	 */
	public int getProgressValue() {
		if (dialogType == 67 
				|| dialogType == 66
				|| dialogType == 51
				|| dialogType == 52) {
			if (gauge != null) {
				return gauge.getValue();
			} 
		}
		return 0;
	}

	/**
	 * True for every type not listed, for example 2, 3, 9, 10, 11 or 29.
	 */
	public boolean isGenericType() {
		if (dialogType != 1
				&& dialogType != 7
				&& dialogType != 8
				&& dialogType != 4
				&& dialogType != 5
				&& dialogType != 6
				&& dialogType != 14
				&& dialogType != 32
				&& dialogType != 33
				&& dialogType != 37
				&& dialogType != 36
				&& dialogType != 38
				&& dialogType != 39
				&& dialogType != 43
				&& dialogType != 46
				&& dialogType != 44
				&& dialogType != 45
				&& dialogType != 47
				&& dialogType != 48
				&& dialogType != 51
				&& dialogType != 52
				&& dialogType != 67
				&& dialogType != 66
				&& dialogType != 68
				&& dialogType != 69
				&& dialogType != 53
				&& dialogType != 54
				&& dialogType != 58
				&& dialogType != 59
				&& dialogType != 60
				&& dialogType != 61
				&& dialogType != 62
				&& dialogType != 63
				&& dialogType != 64) {
			return true;
		}
		return false;
	}
	
	/**
	 * Replaces the dialog's total duration; nothing happens while no dialog is built.
	 */
	public void setDuration(long duration) {
		if (dialog != null) {
			dialog.setTotal(duration);
		}
	}
	
	/**
	 * Passes the busy flag to the dialog's setInvisible; nothing happens without a dialog.
	 */
	public void setBusy(boolean busy) {
		if (dialog != null) {
			dialog.setInvisible(busy);
		}
	}
	
	/**
	 * Length of the progress gauge, the scale setProgress works in (0 without a gauge).
	 */
	public int getProgressMax() {
		return gauge != null ? gauge.getContentWidth() : 0;
	}

	/**
	 * Package-private static accessors that give other classes in the package the screen's private
	 * type, dialog, controller and listener.
	 */
	static int getType(DialogScreen screen) {
		return screen.dialogType;
	}
	
	static AlertDialog getDialog(DialogScreen screen) {
		return screen.dialog;
	}
	
	static MainController getController(DialogScreen screen) {
		return screen.app;
	}
	
	static DialogListener getListener(DialogScreen screen) {
		return screen.listener;
	}
}
