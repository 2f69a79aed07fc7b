/*
 * Builds and drives the account screens: a chooser between registering and logging in, a
 * username-and-password form for a new or existing account, a password-only login, and a
 * phone-number form that asks for the password by SMS. The static mode picks which components
 * resetContent builds and which labels refresh sets. The softkey and select handlers change mode
 * before close(), so the new value outlives this instance. The static newAccount flag switches the
 * form between registration and log-in. Validation failures open a confirm dialog with this form
 * as listener.
 */
package unnamed;

import com.quabedor.Quabedor;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class AccountForm extends BaseScreen
  implements DialogListener, MessageListener
{
  private WrappedText noticeText;
  private TextFieldItem usernameField;
  private TextFieldItem passwordField;
  private TextFieldItem repeatPasswordField;
  private ChoiceItem savePasswordToggle;
  private TextFieldItem emailField;
  private DataItem savedCredentials;
  /**
   * Static, so the register-or-log-in choice made on the chooser is still set when the form is
   * built after close(); setNewAccount also writes it.
   */
  private static boolean newAccount = false;
  /**
   * Static screen selector: 1 is the chooser, 2 and 8 the account form, 3 the password-only login,
   * and 4 to 7 the phone form. Each phone mode records which screen to return to: 4 goes to 1, 5
   * to 3, 6 to 8 and 7 to 2.
   */
  private static int mode = 0;
  private ChoiceItem forgotPasswordLink;
  private ChoiceItem registerLink;
  private ChoiceItem loginLink;
  private TextFieldItem phoneField;

  public AccountForm(int paramInt)
  {
    // Overwrites the shared static value that every later switch in this class reads.
    mode = paramInt;
    initialize();
  }

  private void initialize() {
    this.hintVisible = true;
  }

  public void resetContent() {
    // A mode outside 1 to 8 adds no components, but refresh still runs and sets no labels.
    switch (mode) {
    case 1:
      buildAccountChoice();
      break;
    case 2:
    case 8:
      buildAccountForm();
      break;
    case 3:
      buildLoginForm();
      break;
    case 4:
    case 5:
    case 6:
    case 7:
      buildPhoneForm();
    }

    refresh();
  }

  private void buildPhoneForm() {
    setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, "Inscription"));

    this.noticeText = new WrappedText(0, 20, 2, 0, 2, 2, this, "Veuillez indiquer votre num\u00e9ro de portable pour recevoir les d\u00e9tails de votre compte dans un message texte text message.", this.titleFont);

    addComponent(this.noticeText);

    int i = TextUtils.getPhoneNumberConstraint();

    this.phoneField = new TextFieldItem(0, 20, 6, 0, 2, 2, this, this.titleFont, i, 32, "Num\u00e9ro de t\u00e9l\u00e9phone", this.softkeyFont);

    // Prefilled with a plus sign for an international number; on send the text is trimmed and
    // checked only for blank and length.
    this.phoneField.setText("+");
    addComponent(this.phoneField);
  }

  private void buildAccountChoice() {
    this.registerLink = new ChoiceItem(0, 20, 1, 0, 2, 2, this, this.titleFont, this.app.getMediaHelper().loadImage("nimbuzzonline"), null, null, "S\u2019enregistrer en tant que nouvel utilisateur");

    addComponent(this.registerLink);
    this.loginLink = new ChoiceItem(0, 20, 1, 0, 2, 2, this, this.titleFont, this.app.getMediaHelper().loadImage("nimbuzzonline"), null, null, "Se connecter en tant qu\u2019utilisateur existant");

    addComponent(this.loginLink);
    // Font style 4 is the lcdui underlined style, which together with setLinkStyle makes this
    // entry look like a link.
    this.forgotPasswordLink = new ChoiceItem(0, 20, 12, 0, 4, 2, this, Font.getFont(this.titleFont.getFace(), 4, this.titleFont.getSize()), null, null, null, "Vous avez oubli\u00e9 votre mot de passe ?");

    this.forgotPasswordLink.setLinkStyle(true);
    addComponent(this.forgotPasswordLink);
  }

  private void buildAccountForm() {
    setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, "Inscription"));

    String str = newAccount ? "Choisissez un nom d\u2019utilisateur et un mot de passe pour cr\u00e9er un NOUVEAU compte." : "Saisissez le nom d\u2019utilisateur et le mot de passe de votre compte EXISTANT.";

    this.noticeText = new WrappedText(0, 20, 2, 0, 2, 2, this, str, this.titleFont);

    addComponent(this.noticeText);
    this.usernameField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, this.titleFont, 0, 32, "Nom d\u2019utilisateur", this.softkeyFont);

    addComponent(this.usernameField);
    this.passwordField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, this.titleFont, 65536, 32, "Mot de passe", this.softkeyFont);

    addComponent(this.passwordField);

    if (newAccount)
    {
      this.repeatPasswordField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, this.titleFont, 65536, 32, "R\u00e9p\u00e9ter le mot de passe", this.softkeyFont);

      addComponent(this.repeatPasswordField);

      this.emailField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, this.titleFont, 1, 60, "E-mail (facultatif)*", this.softkeyFont);

      addComponent(this.emailField);

      WrappedText localWrappedText = new WrappedText(0, 20, 4, 0, 2, 2, this, "Veuillez saisir votre adresse \u00e9lectronique si vous souhaitez pouvoir utiliser la r\u00e9cup\u00e9ration du mot de passe ult\u00e9rieurement.", this.titleFont);

      addComponent(localWrappedText);
    }
    this.savePasswordToggle = new ChoiceItem(0, 20, 8, 2, 2, 2, this, this.titleFont, 1, "Enregistrer le mot de passe");

    // Checked by default. Saved credentials below override it with the inverse of askPassword, the
    // same inversion applied when the form is submitted.
    this.savePasswordToggle.setChecked(true);
    addComponent(this.savePasswordToggle);

    // Kept so that onLeftSoftkey can tell whether the submitted account matches the stored one. A
    // null result leaves the fields empty and the toggle checked.
    this.savedCredentials = RecordStorage.loadAccount();

    if (this.savedCredentials != null) {
      this.usernameField.setText(this.savedCredentials.name);
      this.passwordField.setText(this.savedCredentials.password);
      this.savePasswordToggle.setChecked(!this.savedCredentials.askPassword);
    }

    // The forgot-password link is offered only when logging in to an existing account.
    if (!newAccount) {
      this.forgotPasswordLink = new ChoiceItem(0, 20, 12, 0, 4, 2, this, Font.getFont(this.titleFont.getFace(), 4, this.titleFont.getSize()), null, null, null, "Vous avez oubli\u00e9 votre mot de passe ?");

      this.forgotPasswordLink.setLinkStyle(true);
      addComponent(this.forgotPasswordLink);
    }
  }

  private void buildLoginForm()
  {
    setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, "Connexion"));

    // The stored password is what the mode 3 branch of onLeftSoftkey compares the typed password
    // against.
    this.savedCredentials = RecordStorage.loadAccount();

    this.noticeText = new WrappedText(0, 20, 2, 0, 2, 2, this, "Veuillez saisir votre mot de passe pour vous connecter.", this.titleFont);

    addComponent(this.noticeText);
    this.passwordField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, this.titleFont, 65536, 32, "Mot de passe", this.softkeyFont);

    addComponent(this.passwordField);
    this.forgotPasswordLink = new ChoiceItem(0, 20, 12, 0, 4, 2, this, Font.getFont(this.titleFont.getFace(), 4, this.titleFont.getSize()), null, null, null, "Vous avez oubli\u00e9 votre mot de passe ?");

    this.forgotPasswordLink.setLinkStyle(true);
    addComponent(this.forgotPasswordLink);
  }

  public void refresh() {
    switch (mode) {
    case 1:
      // No left label here, because on the chooser an option is picked with select.
      setLeftLabel(null);
      setRightLabel("Quitter");
      break;
    case 2:
    case 8:
      setLeftLabel("OK");
      setRightLabel("Annuler");
      break;
    case 3:
      setLeftLabel("OK");
      setRightLabel("Quitter");
      break;
    case 4:
    case 5:
    case 6:
    case 7:
      setLeftLabel("Envoyer");
      setRightLabel("Pr\u00e9c\u00e9dent");
    }
  }

  public void paintContent(Graphics paramGraphics)
  {
  }

  public boolean onKey(int paramInt1, int paramInt2)
  {
    return false;
  }

  public void onShow(MenuItem paramMenuItem) {
  }

  /**
   * onResume, onExit and onEnter each ignore their argument and pop the top view.
   */
  public void onResume(int paramInt) {
    this.app.popView();
  }

  public void onExit(int paramInt) {
    this.app.popView();
  }

  public void onEnter(int paramInt) {
    this.app.popView();
  }

  /**
   * Submits the current screen. The account form is validated step by step, and the first failure
   * focuses a field, shows a confirm dialog and returns. Login checks the password against the
   * stored one. The phone form starts the SMS request.
   */
  public void onLeftSoftkey() {
    switch (mode) {
    case 2:
    case 8:
      // Each empty-field check focuses its field and throws that field's label. The catch then
      // builds one message, such as "Mot de passe est vide.", for whichever field failed first.
      // Only the password is trimmed before its length is tested.
      try {
        if (this.usernameField.getText().length() == 0) {
          setFocusComponent(this.usernameField);
          throw new Exception("Nom d\u2019utilisateur");
        }
        if (this.passwordField.getText().trim().length() == 0) {
          setFocusComponent(this.passwordField);
          throw new Exception("Mot de passe");
        }
        if ((newAccount) && (this.repeatPasswordField.getText().length() == 0)) {
          setFocusComponent(this.repeatPasswordField);
          throw new Exception("R\u00e9p\u00e9ter le mot de passe");
        }
      } catch (Exception localException1) {
        String message = localException1.getMessage();
        this.app.showConfirm(3, null, new StringBuffer().append("").append(message).append(" est vide.").toString(), this);

        return;
      }

      try
      {
        // Username characters are checked only when registering.
        if ((newAccount) && (!TextUtils.isAlphanumericDot(this.usernameField.getText()))) {
          setFocusComponent(this.usernameField);
          throw new Exception("Nom d\u2019utilisateur");
        }
      } catch (Exception localException2) {
        String message = localException2.getMessage();
        this.app.showConfirm(3, null, new StringBuffer().append("").append(message).append(" contient des caract\u00e8res non valables.").toString(), this);

        return;
      }

      if ((newAccount) && (!this.repeatPasswordField.getText().equals(this.passwordField.getText()))) {
        // On a mismatch the first password field gets focus, not the repeat field.
        setFocusComponent(this.passwordField);
        this.app.showConfirm(3, null, "Les mots de passe que vous avez saisis ne sont pas identiques. Veuillez r\u00e9essayer.", this);

        return;
      }

      Object localObject1 = null;

      // Email is optional. A blank field leaves the value null, while non-blank text must pass
      // isValidEmail and is then stored trimmed.
      if ((newAccount) && (this.emailField != null) && (this.emailField.getText().trim().length() > 0)) {
        if (!TextUtils.isValidEmail(this.emailField.getText().trim())) {
          setFocusComponent(this.emailField);
          this.app.showConfirm(3, null, "L\u2019adresse \u00e9lectronique que vous avez saisie est incorrecte.", this);

          return;
        }

        localObject1 = this.emailField.getText().trim();
      }

      // The username fills both the first and third arguments. The last argument is askPassword,
      // the inverse of the save toggle, so a checked box gives false.
      DataItem localDataItem = new DataItem(this.usernameField.getText(), this.passwordField.getText(), this.usernameField.getText(), (String)localObject1, !this.savePasswordToggle.isChecked());

      // There are three outcomes. With no stored account, the new account is set and a first
      // connection starts. If the name and password match the stored ones and the app is running,
      // the account is only re-saved, keeping any change to the toggle or email, and the next view
      // shows. Otherwise the current connection is closed, the new account installed, several app
      // flags reset, and a reconnect starts behind a progress dialog.
      if (this.savedCredentials == null) {
        this.app.setAccount(localDataItem, newAccount);
        this.app.startConnection(this, true);
      } else if ((this.savedCredentials.name.equals(this.usernameField.getText())) && (this.savedCredentials.password.equals(this.passwordField.getText())) && (this.app.isRunning())) {
        RecordStorage.saveAccount(localDataItem);
        this.app.showNextView();
      } else {
        this.app.getNetworkManager().closeConnection();
        this.app.setAccount(localDataItem, newAccount);
        this.app.setRosterPending(true);
        this.app.setForceInteractive(true);
        this.app.setShowingChooser(true);
        this.app.resetCapsFeatures();
        this.app.toggleNetwork(false, true);
        this.app.clearCurrentView();
        this.app.showProgressDialog(1, null, null, "Connexion au serveur Talkora en cours...", this.app, null); }break;
    case 3:
      // Login requires a non-empty password equal to the stored one before it connects.
      if (this.passwordField.getText().length() == 0) {
        this.app.showConfirm(3, null, "Veuillez saisir votre mot de passe.", this);
      }
      else if (!this.passwordField.getText().equals(this.savedCredentials.password)) {
        this.app.showConfirm(3, null, "Votre mot de passe est incorrect. Veuillez r\u00e9essayer.", this);
      } else this.app.startConnection(this, true); break;
    case 4:
    case 5:
    case 6:
    case 7:
      // The number is trimmed, then must be non-blank and pass isLongEnough before anything is
      // sent.
      Object localObject2 = this.phoneField.getText().trim();
      if (TextUtils.isBlank((String)localObject2)) {
        this.app.showMessageDialog("Veuillez indiquer votre num\u00e9ro de portable.", true, false);
        return;
      }if (!TextUtils.isLongEnough((String)localObject2)) {
        this.app.showMessageDialog("Le format du num\u00e9ro de t\u00e9l\u00e9phone doit \u00eatre un format international valable.", true, false);

        return;
      }

      // go back to the screen the phone form was opened from
      if (mode == 4) {
        mode = 1;
      } else if (mode == 6)
        mode = 8;
      else if (mode == 7)
        mode = 2;
      else {
        mode = 3;
      }
      // mode already holds the return target when close() runs. The SMS request starts after the
      // notice is shown, with this form as its listener.
      close();

      this.app.showMessageDialog("Vous recevrez bient\u00f4t un message contenant vos informations de compte. ", false, false);

      new PasswordSmsRequester(this).requestPassword((String)localObject2);
    }
  }

  /**
   * Backs out of the current screen. Phone modes return to the screen they came from, using the
   * same mapping as a successful send. Mode 2 moves on if the app is already running and otherwise
   * returns to the chooser. Mode 8 always moves on, and modes 1 and 3 call Quabedor.refreshMain.
   */
  public void onRightSoftkey()
  {
    switch (mode) {
    case 1:
    case 3:
      Quabedor.refreshMain();
      break;
    case 2:
      if (this.app.isRunning())
        this.app.showNextView();
      else {
        mode = 1;
        close();
      }
      break;
    case 4:
      mode = 1;
      close();
      break;
    case 5:
      mode = 3;
      close();
      break;
    case 6:
      mode = 8;
      close();
      break;
    case 7:
      mode = 2;
      close();
      break;
    case 8:
      this.app.showNextView();
    }
  }

  /**
   * Acts only when a link reports itself selected. Links are checked in a fixed order (register,
   * log in, forgot password), so at most one branch fires. Each branch sets the static fields
   * before close().
   */
  public void onSelect()
  {
    switch (mode) {
    case 1:
      if ((this.registerLink != null) && (this.registerLink.isSelected())) {
        newAccount = true;
        mode = 2;
        close();
      }
      else if ((this.loginLink != null) && (this.loginLink.isSelected())) {
        newAccount = false;
        mode = 2;
        close();
      } else if ((this.forgotPasswordLink != null) && (this.forgotPasswordLink.isSelected()))
      {
        mode = 4;
        close();
      }
      break;
    case 2:
    case 8:
      if ((this.forgotPasswordLink != null) && (this.forgotPasswordLink.isSelected()))
      {
        // Mode 8 leads to phone mode 6 and mode 2 to mode 7, so Back or Send later returns to the
        // same form variant.
        if (mode == 8) {
          mode = 6;
        }
        else
          mode = 7;
        close();
      }
      break;
    case 3:
      if ((this.forgotPasswordLink != null) && (this.forgotPasswordLink.isSelected()))
      {
        mode = 5;
        close();
      }
      break;
    }
  }

  public static void setNewAccount(boolean paramBoolean)
  {
    newAccount = paramBoolean;
  }

  public void onInfo(String paramString) {
  }

  /**
   * Ignores the text it receives and shows a fixed message that the number is not registered.
   */
  public void onWarning(String paramString) {
    this.app.showMessageDialog("Le num\u00e9ro de t\u00e9l\u00e9phone que vous avez saisi n\u2019est pas enregistr\u00e9 aupr\u00e8s de Talkora. Veuillez r\u00e9essayer, enregistrer un nouveau compte ou envoyer un e-mail \u00e0 info@talkora.example.", true, false);
  }

  public void onFailure(String paramString)
  {
    // Ignores its argument and shows a fixed connection-failure message.
    this.app.showMessageDialog("La tentative de connexion au serveur Talkora a \u00e9chou\u00e9.", true, false);
  }
}
