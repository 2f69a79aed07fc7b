/*
 * Text entry screen whose OK and Cancel commands pass the typed text, or null, to a KeyHandler and
 * then return to the main view. Optional template and emoticon commands remember the displayed
 * screen and open a picker through MainController. The picker's callbacks, onResult and
 * onEmoticonInserted, restore that screen and insert the chosen text at the caret.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class MessageTextBox extends TextBox implements ResultListener,
		CommandListener {

	private MainController app;
	private Command okCommand, cancelCommand, templateCommand, emoticonCommand;
	private KeyHandler resultListener;
	/**
	 * Screen that was displayed when a picker was opened; onResult and onEmoticonInserted put it
	 * back.
	 */
	private BaseScreen savedState;
	private boolean templatesEnabled, emoticonsEnabled;

	public MessageTextBox(String title, String text, int maxSize,
			int constraints, MainController app, TextFieldItem textField,
			KeyHandler resultListener, boolean templatesEnabled, String okLabel,
			String cancelLabel, boolean emoticonsEnabled) {
		
	    super(title, text, maxSize, constraints);
		
		this.app = app;

		this.resultListener = resultListener;
		this.templatesEnabled = templatesEnabled;
		this.emoticonsEnabled = emoticonsEnabled;

		
		if (text != null)
			this.setString(text);
		
		// Null labels fall back to the built-in French labels.
		if (okLabel == null)
			okLabel = "OK";
		if (cancelLabel == null)
			cancelLabel = "Annuler";
		
		okCommand = new Command(okLabel, Command.OK, 1);
		cancelCommand = new Command(cancelLabel, Command.CANCEL, 1);
		
		if (this.templatesEnabled)
			templateCommand = new Command("Utiliser un mod\u00e8le",
			        Command.SCREEN, 1);
		if (this.emoticonsEnabled)
			emoticonCommand = new Command("Ins\u00e9rer une \u00e9motic\u00f4ne ",
					Command.SCREEN, 1);

		this.addCommand(okCommand);
		this.addCommand(cancelCommand);

		// The emoticon command is added before the template command. Each is added only when
		// enabled, because its Command field stays null otherwise.
		if (this.emoticonsEnabled)
		    this.addCommand(emoticonCommand);
		
		if (this.templatesEnabled)
			this.addCommand(templateCommand);

		
		this.setCommandListener(this);

	}

	public void commandAction(Command cmd, Displayable d) {
		if (cmd == okCommand) {
			if (resultListener != null)
				resultListener.onResult( this.getString() );
		} else if (cmd == cancelCommand) {
			if (resultListener != null)
				resultListener.onResult( null );
		} else if (cmd == templateCommand) {
		        if (templatesEnabled) {
		            savedState = app.getDisplayedScreen();
		            app.showModelList( 2 , this );
		        }
		} else if (cmd == emoticonCommand) {
	                   savedState = app.getDisplayedScreen();
	                   app.showNotice(25);
		}

		// Runs after every branch, including right after a picker has been opened.
		app.showMainView();
	}

	public void onResult(NamedValue keyValue) {
		// Does nothing when templates are disabled; a null keyValue only restores the screen
		// without inserting text.
		if (templatesEnabled) {
			app.setActiveScreen(savedState);
			app.setDisplayedScreen(savedState);
			app.showTextBox();

			// insert text
			if (keyValue != null)
				insertText(keyValue.value);
		}
	}

	private void insertText(String text) {
		String txt = this.getString();
		int caretPosition = this.getCaretPosition();

		// Example: with text "ab" and caret 1, inserting ":)" gives "a:)b"; with caret 2 the text
		// is appended instead.
		if (caretPosition == txt.length())
			this.setString(txt + text);
		else {
			String txt1 = txt.substring(0, caretPosition);
			String txt2 = txt.substring(caretPosition);

			this.setString(txt1 + text + txt2);
		}
	}
	
	/**
	 * The user has selected an emoticon or discarded the emoticon dialog.
	 * Insert emoticonText into the input field.
	 * @param emoticonText The insertable emoticon or null.
	 */
	public void onEmoticonInserted( String emoticonText ){
	 // Same restore sequence as onResult, but it is not gated on templatesEnabled.
	 app.setActiveScreen(savedState);
	 app.setDisplayedScreen(savedState);
     app.showTextBox();
     if (emoticonText != null){
       insertText( emoticonText );
     }
	}
}
