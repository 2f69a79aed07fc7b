package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for listing stored templates; in edit mode it adds, edits and deletes them, in select
 * mode it hands the chosen one to the result listener.
 */
public class ModelListScreen extends BaseScreen implements DialogListener, KeyHandler {

	/**
	 * Menu item identifiers
	 */
	private static final int MENUID_ADD = 1;
	private static final int MENUID_REMOVE = 2;
	private static final int MENUID_REMOVEALL = 3;

	/**
	 * View modes
	 */
	private static final int MODE_EDIT = 1;
	private static final int MODE_SELECT = 2;

	/**
	 * Maximum number of templates
	 */
	private static final int MAX_TEMPLATE_COUNT = 50;

	/**
	 * The view's mode
	 */
	private int mode;

	/**
	 * The listener for result events
	 */
	private ResultListener listener;

	/**
	 * List of models
	 */
	private Vector templates;

	/**
	 * Template selected by the user
	 */
	private NamedValue selectedTemplate;

	/**
	 * Edited template
	 */
	private NamedValue editingTemplate;

	/**
	 * List that displays templates
	 */
	private ChoiceList choiceList;

	/**
	 * Flag that indicates deletion of all models
	 */
	private boolean deleteAll;

	/**
	 * Constructor
	 */
	public ModelListScreen(int mode, ResultListener listener) {
		this.mode = mode;
		this.listener = listener;
		init();
	}

	private void init() {
		hintVisible = true;
	}

	/**
	 * Updates the menu entries according to the mode and the templates
	 */
	public void refresh() {
		if (mode == MODE_EDIT) {
			if (templates != null && templates.size() > 0) {
				setMenuEntries(new MenuItem[] { new MenuItem(MENUID_ADD, "Ajouter un nouveau modèle"),
						new MenuItem(MENUID_REMOVE, "Supprimer"), new MenuItem(MENUID_REMOVEALL, " Supprimer tout"), });
			} else {
				// With no templates the menu is empty and adding moves to the left softkey, which
				// onLeftSoftkey handles.
				setMenuEntries((MenuItem[]) null);
				setLeftLabel("Ajouter un nouveau modèle");
			}

		} else {
			setMenuEntries((MenuItem[]) null);
		}
	}

	/**
	 * Loads the templates and builds the content of the view
	 */
	public void resetContent() {
		// Reloaded on every reset so the list shows what the store holds after a save or delete.
		templates = RecordStorage.loadTemplates();

		if (templates != null && templates.size() > 0) {
			Image icon = app.getMediaHelper().loadImage("template");

			choiceList = new ChoiceList(screenWidth, contentHeight, 0, this, icon, icon, titleFont);

			addComponent(choiceList);

			// The list shows only each template's value text; the index in items matches the index
			// in templates, which onSelect and MENUID_REMOVE rely on.
			String[] items = new String[templates.size()];

			int count = templates.size();

			for (int i = 0; i < count; i++) {
				items[i] = ((NamedValue) templates.elementAt(i)).value;
			}

			choiceList.setItems(items);
		} else {
			// With no templates no ChoiceList is built, so choiceList stays null and the scroll
			// getters return 0.
			hintVisible = false;
		}

		String title = null;

		switch (mode) {
		case MODE_EDIT:
			title = "Modifier les modèles";

			setTitle(TextUtils.truncateText(softkeyFont, screenWidth, title));
			break;
		case MODE_SELECT:
			title = "Choisir un modèle";

			setTitle(TextUtils.truncateText(softkeyFont, screenWidth, title));
			break;
		}

		setRightLabel("Précédent");
		refresh();
	}

	public void paintContent(Graphics g) {
	}

	/**
	 * Key events are not handled by this view
	 * 
	 * @return Whether the event has been processed
	 */
	public boolean onKey(int keyCode, int type) {
		return false;
	}

	public void onShow(MenuItem item) {
		switch (item.id) {
		case MENUID_ADD:
			// Caps the store at MAX_TEMPLATE_COUNT; with 50 templates saved, adding shows an alert
			// instead of opening the text input.
			if (templates != null && templates.size() >= MAX_TEMPLATE_COUNT) {
				app.showConfirm(2, null, "Vous avez dépassé le nombre maximum de modèles ("
						+ MAX_TEMPLATE_COUNT + "). Veuillez supprimer un modèle existant avant d’en créer un nouveau.",
						this);
			} else {
				// Clearing editingTemplate makes onResult create a new template instead of
				// overwriting the last edited one.
				editingTemplate = null;

				app.showTextInput(null, this, "Modèle text", null, 250, 0, false, null, null, false);// 250 char par model
			}
			break;
		case MENUID_REMOVE:
			deleteAll = false;
			// Captured before the confirmation alert, because onEnter deletes whatever
			// selectedTemplate holds when the user confirms.
			selectedTemplate = (NamedValue) templates.elementAt(choiceList.getSelectedIndex());
			app.showConfirm(7, null, "Voulez-vous supprimer ce modèle ?", this);

			break;
		case MENUID_REMOVEALL:
			// The flag set here tells onEnter whether to clear the whole store or delete only
			// selectedTemplate.
			deleteAll = true;
			app.showConfirm(7, null, "Voulez-vous supprimer tous les modèles ?", this);

			break;
		}
	}

	public void onExit(int id) {
		app.popView();
	}

	public void onResume(int id) {
		app.popView();
	}

	public void onEnter(int id) {
		// 2 means the confirmation was refused
		if (id == 2) {
			app.popView();
		} else {
			if (deleteAll) {
				RecordStorage.clearTemplates();

				close();
			} else {
				RecordStorage.deleteTemplate(selectedTemplate);

				close();
			}

			app.popView();
		}
	}

	/**
	 * Stores the entered template text
	 */
	public void onResult(String text) {
		// Empty or null text saves nothing; the call screen is hidden either way.
		if (text != null && text.length() > 0) {
			NamedValue template;

			// A null editingTemplate means a new template with an empty name; otherwise the
			// existing object is changed in place and saved again.
			if (editingTemplate == null) {
				template = new NamedValue("", text);
			} else {
				template = editingTemplate;
				editingTemplate.value = text;
			}

			RecordStorage.saveTemplate(template);

			close();
		}

		app.releaseTextBox();
	}

	public void onLeftSoftkey() {
		switch (mode) {
		case MODE_EDIT:
			// The same limit as the menu add entry, but here the input simply does not open once
			// the limit is reached.
			if (templates == null || templates.size() < MAX_TEMPLATE_COUNT) {
				editingTemplate = null;

				app.showTextInput(null, this, "Modèle text", null, 250, 0, false, null, null, false); // 250 char par model
			}
			break;
		}
	}

	public void onRightSoftkey() {
		selectedTemplate = null;

		switch (mode) {
		case MODE_EDIT:
			app.showNextView();
			break;
		case MODE_SELECT:

			// Select mode reports null to the listener so the caller can tell a cancel from a
			// choice.
			selectedTemplate = null;
			if (listener != null) {
				listener.onResult(selectedTemplate);
			}
			break;
		}
	}

	public void onSelect() {
		selectedTemplate = null;

		// The index is checked against -1 because the list can have no selection; selectedTemplate
		// then stays null.
		if (templates != null && templates.size() > 0 && choiceList.getSelectedIndex() != -1) {
			selectedTemplate = (NamedValue) templates.elementAt(choiceList.getSelectedIndex());
		}

		switch (mode) {
		case MODE_EDIT:
			if (selectedTemplate != null) {
				// Setting editingTemplate before the input opens makes the entered text replace
				// this template instead of creating a new one.
				editingTemplate = selectedTemplate;
				app.showTextInput(null, this, "Modèle text", editingTemplate.value, 250, 0, false, null, null, false);// 250 char par model
			}
			break;
		case MODE_SELECT:
			if (listener != null) {
				listener.onResult(selectedTemplate);
			}
			break;
		}
	}

	/**
	 * Returns the scroll offset of the template list
	 */
	protected int getScrollOffset() {
		if (choiceList == null) {
			return 0;
		} else {
			return choiceList.getScrollOffset();
		}
	}

	/**
	 * Returns the height of the template list
	 */
	protected int getTotalHeight() {
		if (choiceList == null) {
			return 0;
		} else {
			return choiceList.getPreferredHeight();
		}
	}
}
