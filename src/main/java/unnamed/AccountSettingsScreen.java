package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class AccountSettingsScreen
extends BaseScreen
implements DialogListener, StanzaListener, SelectionListener
{
	private int m_state;

	private boolean m_buzzSetting;
	private static String m_selectedCountryCodeName;

	private static Vector m_countries;
	private static Vector m_countryCodes;
	private ChoiceItem m_checkBoxBuzz;
	private ChoiceList m_choiceListContinents;
	private ChoiceList m_choiceListCountries;
	private TextFieldItem m_textFieldPhoneNumber;
	private TextFieldItem m_textFieldUsername;
	private TextFieldItem m_textFieldPassword;
	private TextFieldItem m_textFieldEmail;
	private static String m_internationalPrefix;
	private static String m_MobilePhoneNr;
	private static String m_Username;
	private static String m_email;

	private Object m_data;
	
	/**
	 * Holds currently selected account
	 */
	private static String m_selectedAccount;
    /**
     * Holds friendly name of the selected account
     */
    private static String m_selectedAccountName;
    
    private boolean m_isRegistered = false;
    private boolean m_isUnregistered = false;
    
    private boolean m_showThings = false;
    
    /**
     * List of available contacts cached
     */
    private Vector m_aContacts;
    
    private String m_selectedIndex;

	public
	AccountSettingsScreen (int state)
	{
		m_state = state;

		// some states are aliases that also mark the screen as opened from elsewhere
		if (state == 10) {
			m_state = 9;
			m_showThings = true;
		}
		else if (state == 12) {
			m_state = 11;
			m_showThings = true;
		}
		else if (state == 17) {
			m_state = 16;
			m_showThings = true;
		}
		else if (state == 15) {
			m_state = 13;
			m_showThings = true;
		}
		else if (state == 18) {
			m_state = 4;
			m_showThings = true;
		}
		else if (state == 20) {
			m_state = 19;
			m_showThings = true;
		}
		
		updateAnimation ();
		onComplete ();
	}

	public
	AccountSettingsScreen (int state, Object data)
	{
		// The delegated constructor already ran updateAnimation and onComplete with m_data still
		// null. They run again here so that any state-dependent setup sees the final data.
		this (state);

		m_data = data;

		updateAnimation ();
		onComplete ();
	}


	private void
	onComplete ()
	{

		switch (m_state)
		{
			case 2:
			case 13:
				// The hint is shown only on the phone-number overview states 2 and 13.
				hintVisible = true;
				break;
			default:
				hintVisible = false;

		}

	}

	private void
	updateAnimation ()
	{
		switch (m_state)
		{
			case 5:


				// The scroller exists only for country selection. Leaving that state deactivates
				// it but keeps the instance.
				notice = new Scroller (
						1,
						titleFont,
						softkeyHeight,
						this
					);
				notice.setFocused(true);
	
				
				break;

			default:

				if (notice != null)
					notice.setFocused(false);
		}
	}


	public void
	resetContent ()
	{
		String countryName = null;
		int size;


		switch (m_state)
		{
			case 1:
			{


				// Buzz check box

				setTitle ( TextUtils.truncateText (

						softkeyFont,
						screenWidth,
						"Param\u00e8tres de Buzz"

					) );

				WrappedText description = new WrappedText (
						0,
						20,
						4,
						0,
						2,
						2,
						this,
						"Le Buzz est une notification provenant d\u2019un ami qui vous invite \u00e0 d\u00e9marrer Quabedor si vous \u00eates hors ligne.",
						titleFont
					);
				addComponent (description);

				m_checkBoxBuzz = new ChoiceItem (
						0,
						20,
						4,
						0,
						2,
						2,
						this,
						titleFont,
						1,
						"Activer"
					);
				addComponent (m_checkBoxBuzz);

				// init m_buzzSetting
				if (app.getProfileStore().clientName != null)
					m_buzzSetting = app.getProfileStore().clientName.toLowerCase ().equals ("true");
				else
					m_buzzSetting = false;

				m_checkBoxBuzz.setChecked(m_buzzSetting);

				break;
			} 

			case 2:
			case 13:
			{
				setTitle ( TextUtils.truncateText (

						softkeyFont,
						screenWidth,
						"Num\u00e9ro de t\u00e9l\u00e9phone"

					) );

				if(app.getProfileStore().active){  // Il y a déjà un numero enregistre 

					WrappedText description = new WrappedText (

							0,
							20,
							4,
							0,
							2,
							2,
							this,
							"Le num\u00e9ro de t\u00e9l\u00e9phone affich\u00e9 ci-dessous a \u00e9t\u00e9 enregistr\u00e9.:",
							titleFont

						);
					addComponent (description);

					description = new WrappedText (

							0,
							20,
							4,
							0,
							2,
							2,
							this,
							app.getProfileStore().clientVersion,
							softkeyFont

					);
					addComponent (description);
					
					description = new WrappedText (

							0,
							20,
							4,
							0,
							2,
							2,
							this,
							"Si le num\u00e9ro de t\u00e9l\u00e9phone affich\u00e9 n\u2019est pas le num\u00e9ro que vous utilisez actuellement, vous pouvez le modifier ou le supprimer ici.",
							titleFont

					);
					addComponent (description);
				}
				else{ // le telephone n'a pas été enregistre

					WrappedText description = new WrappedText (

							0,
							20,
							4,
							0,
							2,
							2,
							this,
							"Pour utiliser la fonctionnalit\u00e9 Appeler ou Buzz, veuillez saisir votre num\u00e9ro de t\u00e9l\u00e9phone.",
							titleFont

						);
					addComponent (description);
				}
				break;
			}
			case 4:
			{
				setTitle ( TextUtils.truncateText (

						softkeyFont,
						screenWidth,
						"Num\u00e9ro de t\u00e9l\u00e9phone"

					) );

				m_choiceListContinents = new ChoiceList (
						screenWidth,
						contentHeight,
						4,
						this,
						3,
						titleFont
					);
				addComponent (m_choiceListContinents);

				m_choiceListContinents.setHeader ("Veuillez s\u00e9lectionner le continent o\u00f9 se situe votre pays:", titleFont);

				String[] continentNames =
				{
					"Afrique",
					"Antarctique",
					"Asie",
					"Europe",
					"Am\u00e9rique du Nord",
					"Oc\u00e9anie",
					"Am\u00e9rique du Sud",
				};
				m_choiceListContinents.setItems (continentNames);

				m_choiceListContinents.setChecked (0, true);// select the first continent

				break;
			} 

			case 5:
			{
				setTitle ( TextUtils.truncateText (

						softkeyFont,
						screenWidth,
						"Num\u00e9ro de t\u00e9l\u00e9phone"

					) );

				m_choiceListCountries = new ChoiceList (
						screenWidth,
						contentHeight,
						4,
						this,
						3,
						titleFont
					);
				addComponent (m_choiceListCountries);

				m_choiceListCountries.setHeader ("Veuillez s\u00e9lectionner votre pays:", titleFont);

				String[] countryNames = new String[m_countries.size ()];
				size = m_countries.size();
				for (int i=0; i<size; i++)
				{
					countryName = (String) m_countries.elementAt (i);
					countryNames[i] = countryName;
				}
				m_choiceListCountries.setItems (countryNames);

				m_choiceListCountries.setChecked (0, true);// select the first country

				break;
			}

			case 6:
			{
				setTitle ( TextUtils.truncateText (

						softkeyFont,
						screenWidth,
						"Num\u00e9ro de t\u00e9l\u00e9phone"

					) );

				WrappedText description = new WrappedText (

						0,
						20,
						4,
						0,
						2,
						2,
						this,
						"Veuillez saisir votre num\u00e9ro de portable comme vous le feriez lorsque vous le composez dans votre pays.",
						titleFont

					);
				addComponent (description);

				m_textFieldPhoneNumber = new TextFieldItem (
						0,
						20,
						4,
						0,
						2,
						2,
						this,
						titleFont,
						TextField.PHONENUMBER,
						25,
						"Num\u00e9ro de t\u00e9l\u00e9phone",
						softkeyFont
					);
				addComponent (m_textFieldPhoneNumber);
				break;
			}

			case 7:
			{
				setTitle ( TextUtils.truncateText (

						softkeyFont,
						screenWidth,
						"Num\u00e9ro de t\u00e9l\u00e9phone"

					) );

				WrappedText description = new WrappedText (

						0,
						20,
						4,
						0,
						2,
						2,
						this,
						"En fonction de votre saisie, nous avons d\u00e9termin\u00e9 le pr\u00e9fixe international. Vous pouvez le modifier ici, si n\u00e9cessaire.",
						titleFont

					);
				addComponent (description);

				m_textFieldPhoneNumber = new TextFieldItem (
						0,
						20,
						4,
						0,
						2,
						2,
						this,
						titleFont,
						TextField.PHONENUMBER,
						25,
						"Num\u00e9ro de t\u00e9l\u00e9phone",
						softkeyFont
					);
				addComponent (m_textFieldPhoneNumber);

				m_textFieldPhoneNumber.setText (m_internationalPrefix);
				break;
			}

			case 9:
            case 10: //showRegister
            {
            	TextFieldItem textField;
            	
                // The selected account comes from m_data, so states 9 and 10 must be opened
                // through the two-argument constructor with a String. Otherwise the title and the
                // register request use a null account.
                m_selectedAccount = (String) m_data;
                m_selectedAccountName = RosterContact.protocolDisplayName (m_selectedAccount);
                
                setTitle( TextUtils.truncateText (
                
                    softkeyFont,
                    screenWidth,
                    "" + m_selectedAccountName + " inscription(s)"
                    
                    ));
                
                WrappedText description = new WrappedText (
                
                    0,
                    20,
                    4,
                    0,
                    2,
                    2,
                    this,
                    "Veuillez saisir vos informations de compte " + m_selectedAccountName + " pour vous enregistrer.",
                    titleFont
                    
                );
                addComponent (description);
                
				textField = new TextFieldItem (
                    
					0,
					20,
					4,
					0,
					2,
					2,
					this,
					titleFont,
					TextField.ANY,
					100,
					"Nom d\u2019utilisateur",
					softkeyFont
                    
				);
				// keep username field
				m_textFieldUsername = textField;
				addComponent (m_textFieldUsername);
                
				textField = new TextFieldItem (
                    
					0,
					20,
					4,
					0,
					2,
					2,
					this,
					titleFont,
					TextField.PASSWORD,
					50,
					"Mot de passe",
					softkeyFont
                    
				);
				// keep password field
				m_textFieldPassword = textField;
				addComponent (m_textFieldPassword);
                
                // prefill saved username
                if(m_Username != null)
                	m_textFieldUsername.setText (m_Username);
                
                break;
            }


			case 19:
        {
        	setTitle( TextUtils.truncateText (
        			
        			softkeyFont,
        			screenWidth, 
        			"Communaut\u00e9s"
        			
        			));
        	
        	Vector aRegistered = new Vector ();
        	Vector aNonRegistered = new Vector ();
        	
        	// m_aContacts is rebuilt from empty on every reset, so onSelect always indexes the
        	// list that is currently drawn. Registered services come first, then the others, each
        	// group sorted by display name.
        	if (m_aContacts != null) {
        		// clear Vector
        		m_aContacts.removeAllElements ();
        	} else {
        		m_aContacts = new Vector ();
        	}
        	
        	// split up accounts into registered and non registered groups
        	// AIM
        	processAvailableContacts ( "aim", aRegistered, aNonRegistered);
        	// GTALK
        	processAvailableContacts ( "gtalk", aRegistered, aNonRegistered);
        	// HYVES
        	processAvailableContacts ( "hyves", aRegistered, aNonRegistered);
        	// ICQ
        	processAvailableContacts ( "icq", aRegistered, aNonRegistered);
        	// XMPP
        	processAvailableContacts ( "xmpp", aRegistered, aNonRegistered);
        	// MSN
        	processAvailableContacts ( "live", aRegistered, aNonRegistered);
        	// SKYPE
        	processAvailableContacts ( "skype", aRegistered, aNonRegistered);
        	// YAHOO
        	processAvailableContacts ( "yahoo", aRegistered, aNonRegistered);
        	// GaduGadu
        	processAvailableContacts ( "gadugadu", aRegistered, aNonRegistered);
        	
        	// sort by display name
        	aRegistered = sortByName (aRegistered);
        	aNonRegistered = sortByName (aNonRegistered);
        	
        	Vector aRoomList = app.getServiceNames ();
        	
        	String strOfflineComment = " (Actuellement indisponible)";
        	int first = 1;
        	
        	String contact;
        	String name;
        	ChoiceItem casoContact;
        	Image image;
        	
        	// draw Registered accounts first
        	if (aRegistered != null) {
        		size = aRegistered.size ();
        		
        		for (int i = 0; i < size; i++) {
        			// Only the first item in the list gets the layout value 1. Every later item,
        			// including the whole non-registered group, gets 0.
        			if (i != 0 && first == 1) {
        				first = 0;
        			}
        			
        			contact = (String) aRegistered.elementAt (i);
        			
        			// Each service is added once. Since the nine names differ, duplicates could
        			// only come from a repeated call.
        			if (m_aContacts.contains (contact) == false) {
        				m_aContacts.addElement (contact);
        			}
        			
        			name = RosterContact.protocolDisplayName (contact);
        			
        			// Services that also appear in the room list get a registered suffix after
        			// their display name.
        			if (aRoomList != null && aRoomList.indexOf (contact) != -1) {
        				
        				// mark as registered
        				name += " (enregistr\u00e9(e))";
        			}
        			
               image = getStatusIcon (contact, aRoomList);
               casoContact = new ChoiceItem (//icon
                       0,
                       20,
                       first,
                       0,
                       2,
                       2,
                       this,
                       titleFont,
                       image,
                       null,
                       null,
                       name
                       );
               // add item to menu
               addComponent (casoContact);
        		}
        		// clear variables
        		contact = null;
        		name = null;
        		casoContact = null;
        	}
        	
        	
        	if (aNonRegistered != null) {
        		size = aNonRegistered.size ();
        		
        		for (int i = 0; i < size; i++) {
        			if (i != 0 && first == 1) {
        				first = 0;
        			}
        			
        			contact = (String) aNonRegistered.elementAt (i);
        			
        			if (m_aContacts.contains (contact) == false) {
        				m_aContacts.addElement (contact);
        			}
        			
        			image = getStatusIcon (contact, aRoomList);
               casoContact = new ChoiceItem (//icon
                       0,
                       20,
                       first,
                       0,
                       2,
                       2,
                       this,
                       titleFont,
                       image,
                       null,
                       null,
                       RosterContact.protocolDisplayName (contact) + " " + strOfflineComment);
               // add item to menu
               addComponent (casoContact);
        		}
        	}
           break;
        	}
        
		case 21:
			String emailValue = "";
			if (m_data != null && m_data instanceof String) {
				emailValue = (String) m_data;
			}

			setTitle ( TextUtils.truncateText (

					softkeyFont,
					screenWidth,
					"E-mail"

				) );

			WrappedText description = new WrappedText (

					0,
					20,
					4,
					0,
					2,
					2,
					this,
					"L\u2019e-mail affich\u00e9 ci-dessous est enregistr\u00e9. Vous pouvez le modifier ou le supprimer ici.",
					titleFont

				);
			addComponent (description);

			m_textFieldEmail = new TextFieldItem (

					0,
					20,
					4,
					0,
					2,
					2,
					this,
					titleFont,
					TextField.EMAILADDR,
					60,
					"E-mail",
					softkeyFont

				);
			m_textFieldEmail.setText(emailValue);
			addComponent (m_textFieldEmail);

			break;
				}

				refresh ();
	}
	
	public static Vector
	sortByName (Vector contacts)
	{
		Vector aContacts;
		Vector aFamous;
		int size;
		
		aFamous = contacts;
		
		// A null input gives a null result, which is why the callers in resetContent test for null
		// before looping.
		if (aFamous == null) {
			return (null);
		}
		
		size = aFamous.size ();
		
		// An empty vector is returned as the same instance, not as a copy. Callers get their own
		// vector back in that case.
		if (size <= 0) {
			return (aFamous);
		}
		
		aContacts = new Vector (size);
		
		int i;
		// insertion sort by protocol display name
		Object person;
		String name;
		
		// This is an insertion sort. Each string is placed before the first element whose display
		// name compares greater, so equal names keep their input order. Non-String elements are
		// dropped. For example, with display names "ICQ", "AIM" and "Yahoo", the result reads AIM,
		// ICQ, Yahoo.
		next:
			for (i = 0; i < size; i++) {
				person = aFamous.elementAt (i);
				
				if (person instanceof String) {
					name = RosterContact.protocolDisplayName ((String) person);
				} else {
					continue next;
				}
				
				if (aContacts.size () == 0) {
					aContacts.addElement ((String) person);
					
					continue next;
				} else {
					int jj;
					int sizeName;
					int last;
					
					last = aContacts.size ();
					
					for (jj = 0; jj < last; jj++) {
						sizeName = name.compareTo (
								
								RosterContact.protocolDisplayName (
										
										(String) aContacts.elementAt (jj)
										)
								);
						
						if (sizeName < 0) {
							aContacts.insertElementAt ((String) person, jj);
							
							continue next;
						} else if (jj == last - 1) {
							aContacts.addElement ((String) person);
							
							continue next;
						}
					}
				}
			}
		
		person = null;
		name = null;
		aFamous = null;
		
		return (aContacts);
	}

	private void
	processAvailableContacts (String protocol, Vector aRegistered, Vector aNonRegistered)
	{
		if ( app.hasService ( protocol ) ) {
			aRegistered.addElement (protocol);
		} else {
			aNonRegistered.addElement (protocol);
		}
	}
	
	public Image
	getStatusIcon (String contact, Vector aRoomList)
	{
		Image image = null;
		if (contact.equals ("aim")) {
			image = app.getMediaHelper ().loadImage ("aimonline");
		} else if (contact.equals ("icq")) {
			image = app.getMediaHelper ().loadImage ("icqonline");
		} else if (contact.equals ("live")
			 || contact.equals ("msn")
			 ) {
			image = app.getMediaHelper ().loadImage ("msnonline");
		} else if (contact.equals ("gtalk")) {
			image = app.getMediaHelper ().loadImage ("gtalkonline");
		} else if (contact.equals ("yahoo")) {
			image = app.getMediaHelper ().loadImage ("yahooonline");
		} else if (contact.equals ("skype")) {
			image = app.getMediaHelper ().loadImage ("skypeonline");
		} else if (contact.equals ("hyves")) {
			image = app.getMediaHelper ().loadImage ("hyvesonline");
		} else if (contact.equals ("xmpp")) {
			image = app.getMediaHelper ().loadImage ("xmpponline");
		} else if (contact.equals ("gadugadu")) {
			image = app.getMediaHelper ().loadImage ("gadugaduonline");
		}
		
		return (image);
	}
	
	public
	void
	refresh ()
	{

		switch (m_state)
		{
			case 1:
			{
				setRightLabel ("Annuler");
				setLeftLabel ("OK");

				break;
			} 
			 
			case 2:
			case 13:
			{

				if(app.getProfileStore().active){

					setMenuEntries (new MenuItem[]
					{

						new MenuItem (3, "Modifier"),
						new MenuItem (4, "Supprimer")

					});
					setRightLabel ("Pr\u00e9c\u00e9dent");

				} else {

					setRightLabel ("Non");
					setLeftLabel ("Oui");

				}
				break;
			}
			case 4:
			{
				setRightLabel ("Annuler");
				setLeftLabel ("OK");

				break;
			} 
			case 5:
			{
				setRightLabel ("Annuler");
				setLeftLabel ("OK");

				break;
			} 

			case 6:
			{
				setRightLabel ("Annuler");
				setLeftLabel ("OK");

				break;
			} 

			case 7:
			{
				setRightLabel ("Annuler");
				setLeftLabel ("OK");

				break;
			} 

			case 9:
			case 10: //showRegister   

			{
				setRightLabel ("Annuler");
				setLeftLabel ("OK");

				break;
			} 

	   case 16: 

		{
			setRightLabel ("Non");
			setLeftLabel ("Oui");
			break;
		} 


			case 21:
			{
				setRightLabel ("Annuler");
				setLeftLabel ("OK");
				
				break;
			}
			
		case 19: {
			
			if (m_showThings) {
							
				setRightLabel ("Termin\u00e9");
				
				
			} else {
				
				setRightLabel ("Pr\u00e9c\u00e9dent");
				
				
			}
			
			
			break;
		}
				}

	}

	public void
	paintContent (Graphics g)
	{

		

	}

	public
	boolean
	onKey (int key, int code)
	{
		return (false);
	}

	public
	void
	onShow (MenuItem item)
	{
		switch (item.id)
		{
			case 1: {
				m_state = 6;
				onComplete ();
				updateAnimation ();
				close();
				
				
				break;}

			case 2:
				{
				m_state = 4;
				onComplete ();
				updateAnimation ();
				close();
				break;}

			case 3:
				{
				m_state = 4;
				onComplete ();
				updateAnimation ();
				close();
				break;}

			case 4: { //showPhoneNrDelete
				
					this.app.showProgressDialog (1, null, null, "Suppression de votre num\u00e9ro de t\u00e9l\u00e9phone de notre serveur...", this, null);
					// force to listen on separate command
					this.app.getNetworkManager ().setMessageListener (this);
					this.app.getNetworkManager ().sendPhoneNumberValidation ("set", "", null, null);

				}
				break;
		}
	}

	public
	void
	onResume (int key)
	{
		// Returning to state 9 always leads to the services list. Both branches switch to state 19
		// whatever m_showThings holds.
		if(m_state == 9){
			if (m_showThings) {
								
				m_state = 19;
				updateAnimation ();
				onComplete ();
				
				
			} else {
				
				m_state = 19;
				updateAnimation ();
				onComplete ();
				
				
				
				
			}

			close();

		} else {
			if((key == 47) || (m_state == 12) ){

				m_state = 19;
				updateAnimation ();
				onComplete ();
				close();

			}else if((key == 48) || (m_state == 12)){

				m_state = 19;
				updateAnimation ();
				onComplete ();
				m_showThings = true;
				
				close();

			}else {
				
				app.popView();
			}
		}
	}

	public
	void
	onExit (int key)
	{
		// State 11 is treated like key 47 and state 12 like key 48. This reopens the services
		// screen in the variant that matches the unregister path.
		if ((key == 47) || (m_state == 11) )
			app.showAccountSettings (19);
		else if((key == 48) || (m_state == 12) )
			app.showAccountSettings (20);
		else
			app.popView ();
	}

	public
	void
	onEnter (int key)
	{
		if(m_state == 9)
		{
			app.popView ();
			
			// The services list is only rebuilt after a successful register or unregister.
			// Otherwise the screen just pops back.
			if(m_isRegistered == true || m_isUnregistered == true){
				if(m_showThings){

					m_state = 19;
					onComplete ();
					//showThings
					close();
				} else {
					app.refreshGroups();
					
					m_state = 19;
					updateAnimation ();
					onComplete ();
					//show(UpdatedContacts)
					close();
				}

			} else{
				app.popView ();
			}
			

		}else if(m_state == 11)
		{
			app.popView ();
			if(key == 3){

				m_state = 19;
				updateAnimation ();
				onComplete ();
				close();

				
			}

		}else if(m_state == 12)
		{
			app.popView ();

			if(key == 3){

				m_state = 19;
				updateAnimation ();
				onComplete ();
				m_showThings = true;
				close();

				
			}

		} else if(key == 45)
		{
			if(m_showThings)
				app.showSimpleDialog (32, this);
			else
				app.showNextView();			
		}
		else if(m_state == 7){
			app.popView ();
		}
		else if(m_state == 16)
		{
			m_state = 19;
			updateAnimation ();
			onComplete ();
			close();
		}
		else if(key == 3)
		{
			// Key 3 confirms. The phone-entry and email states pop back, and all other states
			// advance to the next view.
			if(m_state != 6 && m_state != 21)
				app.showNextView ();
			else
				app.popView ();
		}
		else if(key == 2){
			app.popView ();
		}
		else if((key != 47) && (key != 48))
		{
			app.showNextView ();
		}else{
			// unregister from the selected gateway
			if(key == 47)
			{
				// The state moves to 11 or 12 before the request is sent, so that onStanza reads
				// the reply as an unregister result and onExit returns to the matching screen.
				m_state = 11;
				onComplete ();
			}
			else if(key == 48)
			{
				m_state = 12;
				onComplete ();
			}

						m_isUnregistered = false;
			                
						this.app.showConfirm (
			                    
			              1,
			                    null,
			              "Annulation de votre enregistrement \u00e0 la passerelle vers " + m_selectedAccountName + "...", // message
			              this
			               
								);    
						// set new listener and send the unregister request
									this.app.getNetworkManager ().setMessageListener (this);
			                    this.app.getNetworkManager ().sendTransportUnregistration (
			                        
			              m_selectedAccount + "." + MainController.getDomain ()
			                        
									);
			
		}
	}

	
	/**
	 * Handles server responses to the requests sent from this screen.
	 */
	public
	void
	onStanza (XmlNode stanza, int id)
	{
		if (stanza instanceof IqStanza) {
			IqStanza iq = (IqStanza) stanza;
			
			// Id 4 marks an error reply. Code 406 gets a fixed credentials message. Any other code
			// uses the server's error text, or a generic message if there is none.
			if (id == 4) {
				int errorCode;
				String error = null;
				
				errorCode = StanzaFactory.parseErrorCode (iq);
				
				switch (errorCode) {
				default:
					// nothing
					break;
				case 406:
					error = "Vous avez saisi un nom d\u2019utilisateur ou un mot de passe incorrect. Veuillez r\u00e9essayer.";
					break;
				}
				
				if (error == null) {
					error = StanzaFactory.parseErrorText (iq);
				}
				
				if (error != null) {
					this.app.showConfirm (
	                        
	                  3,
	                        null,
	                  error,
	                  this
							
	                  );
	                
				} else {
					this.app.showConfirm (
	                        
	                  3,
	                        null,
	                  "Une erreur inconnue s\u2019est produite.",
	                  this
							
	                  );
				}
				return;
			} else if (StanzaFactory.isPxs (iq) == true) {
				if (m_state == 1) { // save settings
					showError ("Les param\u00e8tres ont \u00e9t\u00e9 correctement mis \u00e0 jour.");
					
					return;
				} else if (m_state == 7) {
					// phone number has been registered
					app.getProfileStore().active = true;
					
					// save user settings
					MainController.statusText = TextUtils.appendIfAbsent (
							
							" ",
							MainController.statusText, 
							ChatClient.voiceRelayNamespace
							
							);
					// save settings
					app.getNetworkManager ().sendPresence (
	                    
	              2,
	                    null,
	              "10",
	              app.getAccount ().kind
							
							);
					// the networks on offer, as asked at login with a registered number
					app.requestServiceDiscovery ();
					// close previous m_state
					app.popView ();
					// notification
					app.showProgressDialog (
		                        
		              45,
		                        null,
		              null,
		              "Votre num\u00e9ro de t\u00e9l\u00e9phone a \u00e9t\u00e9 correctement enregistr\u00e9 !",
		              this,
		              null
								
								);
					
					return;
				}
			} else if (StanzaFactory.isIplocation (iq) == true) { // phone number registration
				
				// A location reply is only used while waiting in state 4 for a country list or in
				// state 6 for the prefix. In any other state it falls through without action.
				if (m_state == 4){ // got the country list 
					
					// The country vectors are static. A fresh pair is created on every
					// country-list reply so that names and codes from an earlier continent cannot
					// mix with the new ones.
					m_countries    = new Vector (50); // country names
					m_countryCodes = new Vector (50);
				
					StanzaFactory.parseCountryList (iq, m_countries, m_countryCodes);
				
					m_state = 5;
					updateAnimation ();
					onComplete ();
					close();
				
					this.app.popView ();
					
					return;
				
				} else if (m_state == 6){ // got the international prefix
					m_internationalPrefix = StanzaFactory.parseCorrectAnswer (iq); 
					
					// A null or empty prefix keeps the screen in state 6 and shows an error, so
					// state 7 is only entered with a prefix to prefill.
					if (m_internationalPrefix != null && m_internationalPrefix.length () > 0) {
						
						m_state = 7;
						updateAnimation ();
						onComplete ();
						close();

						// close previous m_state
						this.app.popView ();
						
						return;
						
					} else {
						// empty answer is an error
						this.app.showConfirm (
		                        
		              3,
		                        null,
		              "Nous ne parvenons pas \u00e0 reconna\u00eetre ce num\u00e9ro de t\u00e9l\u00e9phone. Veuillez le ressaisir ou v\u00e9rifier les entr\u00e9es pr\u00e9c\u00e9dentes.",
		              this
								
							
						);
						
						// return because of error
						return;
					}
				}
			} else if (StanzaFactory.isTransportRegistration (iq) == true) { 
				
				// The transport-registration reply is read according to the current state. States
				// 9 and 10 are register attempts, states 11 and 12 are unregister attempts, and
				// state 19 is a registration check started from onSelect.
				if (m_state == 9 || m_state == 10) {
					String message;
					int type = iq.getType ();
					
					// An IQ type of 3 counts as success. Any other type is reported as a failure
					// and leaves the registered and unregistered flags unchanged.
					if (type == 3) {
						m_isRegistered = true;
						
						message = PromptText.format (
						    
							2, 
							new String[]
					        {
								m_selectedAccountName, 
								m_selectedAccountName
					        }
					                
							);
                        
                        // show registration successful message
                        this.app.showConfirm (
                                                
                                    3,
                                                null,
                                    message,
                                    this
                                            
							);
                        
                    } else {
                    	// server refused to register
                    	this.app.showConfirm (
                                                
                                    3,
                                                null,
                                    "L\u2019enregistrement a \u00e9chou\u00e9.",
                                    this
                                            
                            );
                    }
                    
					return;
				} else if (m_state == 11 || m_state == 12) {
					int type = iq.getType ();
					
					if (type == 3) {
						m_isUnregistered = true;
						
						// remove from registered accounts
						app.getServiceNames ().removeElement (m_selectedAccount);
						
						this.app.showConfirm (
	                    
	              3,
	                    null,
	              "Vous vous \u00eates d\u00e9sinscrit(e) de " + m_selectedAccountName + "",
	              this
							
	                        );
	                
	                } else {
	                    // server refused to unregister
	                    this.app.showConfirm (
	    				
	              3,
	    				null,
	              "L\u2019annulation de l\u2019enregistrement a \u00e9chou\u00e9. Veuillez r\u00e9essayer.",
	              this
	    				
	           		);
	           	    
					}
					
	           	    return;
				
				} else if (m_state == 19) {// check registration
					
					// already registered: offer to unregister; otherwise open the registration screen
					if (StanzaFactory.isRegistered (iq) == true) {
						
						// get friendly server name and save it
						m_selectedAccountName = RosterContact.protocolDisplayName (m_selectedIndex);
						
						// field name holding the login depends on the service
						String value; 
						
						// The service "msn" names its login field "user". Every other service uses
						// "username".
						if (m_selectedIndex.equals ("msn") == true) {
							value = "user";
						} else {
							value = "username";
						}
						
						// get username
						String username;
						
						username = StanzaFactory.getRegistrationField (iq, value);
						
						// If the registration has no username field, no dialog is shown and the
						// screen stays on the wait state.
						if (username != null) {
							StringBuffer message2 = new StringBuffer ();
							
							// show the dialog
							message2.append (
									
									"Vous \u00eates d\u00e9j\u00e0 enregistr\u00e9(e) sous " 
									+ m_selectedAccountName
									+ " et ce nom d\u2019utilisateur:"
									+ "\n\n"
									
									);
							
							message2.append (username + "\n\n");
							
							
							message2.append ("Voulez-vous vous d\u00e9sinscrire de ce service ?");
							
							// Dialog 48 carries the m_showThings variant back through onResume and
							// onExit as key 48. Key 47 is the plain path.
							if(m_showThings)
								this.app.showProgressDialog (48, null, null, message2.toString(), this, null);
							else
								this.app.showProgressDialog (47, null, null, message2.toString(), this, null);
							
							
							// clear variables
							message2 = null;
						}
					} else { 
						this.app.popView ();
						
						// server does not have a registration yet
						if (m_showThings)
							app.showAccountSettingsFor (10, m_selectedIndex);
						else
							app.showAccountSettingsFor (9, m_selectedIndex);

					}
					
				return;
			}
			} else if (StanzaFactory.isPhoneValidation (iq) == true) {

				if (m_state == 7) {
					String validationNr;
					
					validationNr = StanzaFactory.parseValidationNumber (iq);
					// add settings and send phone number to server
					if (validationNr != null && validationNr.length () > 0) {
						// send initial settings buzz enabled/disabled
                        String value; // buzz to be sent
                        
                        // show please wait screen
                        this.app.showProgressDialog (
                        
                  1,
                        null,
                  null,
                  "Envoi de vos param\u00e8tres Buzz vers le serveur...",
                  this, null
						
	                );
	                
						// The value "True" is always sent here, since reaching this point means
						// the user asked for buzz or has just registered a phone.
						value = "True";
						
	                // force to listen on separate command
						this.app.getNetworkManager ().setMessageListener (this);
						
	                // send query
						this.app.getNetworkManager ().sendPhonebookSettings ("allowbuzz", value);
	                
				
					} else {
						this.app.showConfirm (
	                    
	              3,
	                    null,
	              "L\u2019enregistrement de votre num\u00e9ro de t\u00e9l\u00e9phone a \u00e9chou\u00e9, veuillez r\u00e9essayer.",
	              this
							
	                    );
	                
					}
					
					return;
				} else if (m_state == 1) { // settings allow buzz
					String validationNr;
					
					validationNr = StanzaFactory.parseValidationNumber (iq);
					
					
					// no phone number registered yet: go to the phone number screen
	                if (validationNr == null || validationNr.length () <= 0) {
	                	m_state = 2;
						updateAnimation ();
						onComplete ();
						close();

						// close previous m_state
	                	this.app.popView ();
	                	
	                	return;
	            	}
	            	
                    // show please wait screen
                    this.app.showProgressDialog (
                        
	              1,
                        null,
                        null,
	              "Envoi de vos param\u00e8tres Buzz vers le serveur...",
	              this,
                        null
							
	              );
	                
					// send initial settings buzz enabled/disabled
					String value; // buzz to be sent
	                
					value = "True";
                    
					// force to listen on separate command
					this.app.getNetworkManager ().setMessageListener (this);
                    
					// send query
					this.app.getNetworkManager ().sendPhonebookSettings ("allowbuzz", value);
                    
				
				} else if (m_state == 2 ||
                           m_state == 13) {  // setting to delete phone
                    
                    String validationNr;
					
					// get phone number from server now
					validationNr = StanzaFactory.parseValidationNumber (iq);
					
					// A phone-validation reply in states 2 and 13 is only acted on when the number
					// is gone. The number is then marked unregistered, the phone token is dropped
					// from the settings and buzz is disabled. A non-empty number produces no action.
					if (validationNr == null || validationNr.length () == 0) {
						app.getProfileStore().active = false;
						this.app.showConfirm (
						
						      3,
						            null,
						            "Votre num\u00e9ro de t\u00e9l\u00e9phone n\u2019est plus enregistr\u00e9.",
						            this
								
	                        );
	                    
						// remove settings token
						MainController.statusText = TextUtils.removeToken (
								
								" ", 
								MainController.statusText, 
								ChatClient.voiceRelayNamespace
								
								);
						// update settings
						app.getNetworkManager ().sendPresence (
	                        
	                  2,
	                        null,
	                  "10",
	                  0
								
	                  );
	                
						// send request to disable buzz
						app.getNetworkManager ().sendPhonebookSettings ("allowbuzz", "False");
	                
						return;
	                        }
					
	            }
			} else if (StanzaFactory.isUpdateEmailResult (iq) == true) {
				/*
				 * Notify user about successful update
				 */
				app.showMessageDialog ("Les nouveaux param\u00e8tres de l\u2019e-mail ont \u00e9t\u00e9 enregistr\u00e9s.", false, false);
			}
		}
	}
	

	private
	void
	showError (String message)
	{
		app.showNextView();
		this.app.showConfirm (
                            
				3,
                        null,
				message,
				this
                        
			);
	}

	public
	void
	onLeftSoftkey ()
	{
		if (m_state == 1) {
			String buzzSetting;
			
			// A request is only sent when the checkbox differs from the stored setting. Enabling
			// first checks the phone number, while disabling is sent directly.
			if (m_buzzSetting != m_checkBoxBuzz.isChecked ()) {
				
				if(m_checkBoxBuzz.isChecked ())
				{
					// check if a phone number has been registered
					this.app.showProgressDialog (
    						
		          1,
    						null,
		          null,
		          "R\u00e9cup\u00e9ration des param\u00e8tres du num\u00e9ro de t\u00e9l\u00e9phone \u00e0 partir de Quabedor...",
		          this,
		          null
							
		          );
                    
					this.app.getNetworkManager ().setMessageListener (this);
                    // send query
					this.app.getNetworkManager ().sendPhoneNumberValidation ("get", null, null, null);
					
				}
				else
				{
					// send settings to server to disable buzz
					this.app.showProgressDialog (
								
		          1,
								null,
		          null,
		          "Envoi de vos param\u00e8tres Buzz vers le serveur...",
		          this,
		          null
							
		          );
					buzzSetting = "False";
					// update value
					this.app.getNetworkManager ().setMessageListener (this);
					// send query
					this.app.getNetworkManager ().sendPhonebookSettings ("allowbuzz", buzzSetting);
				}
			} 
			else 
			{
				this.app.showNextView();
			}
            
		} 
		else if(m_state == 2 || m_state == 13) //showPhoneNumberAdd
		{
			m_state = 4;
			updateAnimation ();
			onComplete ();
			close();

		} else if (m_state == 4) { // continent selected
			int index;
			String continent;
			
			index = m_choiceListContinents.getSelectedIndex ();
			continent = null;
						
			// The continent codes follow the order of continentNames in resetContent. Both lists
			// must change together. An out-of-range index sends a null continent.
			switch (index) {
			case 0: {
				continent = "AFR";
				
				break;
			}
			case 1: {
				continent = "ANT";
				
				break;
			}
			case 2: {
				continent = "ASI";
				
				break;
			}
			case 3: {
				continent = "EUR";
				
				break;
			}
			case 4: {
				continent = "NAM";
				
				break;
			}
			case 5: {
				continent = "OCE";
				
				break;
			}
			case 6: {
				continent = "SAM";
				
				break;
			}
			default: {
				continent = null;
				
				break;
			}
			}
			
			this.app.showProgressDialog (
                        
				1,
                        null,
                        null,
				"R\u00e9ception de la liste des pays \u00e0 partir du serveur...",
				this,
				null
                        
				);
                
			// send query
                this.app.getNetworkManager ().setMessageListener (this);
			this.app.getNetworkManager ().sendCountryListRequest (continent);
			
			continent = null;
		} else if (m_state == 5) { // country selected
			int index;
			
			index = m_choiceListCountries.getSelectedIndex ();

			// This index is used unchecked into m_countryCodes. The choice list was filled from
			// m_countries, so both vectors must stay the same length and in the same order, as
			// parseCountryList fills them.
			m_selectedCountryCodeName = (String) m_countryCodes.elementAt (index);

			// save selected code and sync
			this.app.getDefaultEntry ().countryCode = m_selectedCountryCodeName;
			// update country
			RecordStorage.saveSettings (this.app.getDefaultEntry ());
			
			m_state = 6;
			updateAnimation ();
			onComplete ();
			close();

		} else if (m_state == 6) { // got phone number
			// save mobile phone number globally
			m_MobilePhoneNr = m_textFieldPhoneNumber.getText (); 
			// send next screen
			this.app.showProgressDialog (
	            
	              1,
	            null,
	            null,
	              "Ajout du pr\u00e9fixe international \u00e0 votre num\u00e9ro...",
	              this,
	            null
						
	              );
	            
			// listen on separate command
			this.app.getNetworkManager ().setMessageListener (this);
			this.app.getNetworkManager ().sendCorrectAnswer (m_selectedCountryCodeName, m_MobilePhoneNr);
			
		} else if (m_state == 7) { // phone number with international prefix
			// take number from ui field
			this.app.getProfileStore().clientVersion = m_textFieldPhoneNumber.getText (); 
			// persist settings
			RecordStorage.saveSettings (this.app.getDefaultEntry ());
			// send next screen
			this.app.showProgressDialog (
						    
				1,
						    null,
						    null,
				"Enregistrement de votre num\u00e9ro de t\u00e9l\u00e9phone...",
				this,
				null
						    
	              );
						    
			// listen on separate command
			this.app.getNetworkManager ().setMessageListener (this);
			this.app.getNetworkManager ().sendPhoneNumberValidation ("set", this.app.getProfileStore().clientVersion, null, m_selectedCountryCodeName);
		} else if (m_state == 9 || m_state == 10) { 
            
			m_isRegistered = false;
            
			// The exceptions only carry the blank field's label into the dialog text, for example
			// "Mot de passe est vide.". The first empty field stops the request.
			try {

				// get fields and validate values
				if (m_textFieldUsername.getText ().length () == 0) {
					setFocusComponent (m_textFieldUsername);
                            
					throw new Exception ("Nom d\u2019utilisateur");
				}
				if (m_textFieldPassword.getText ().length () == 0) {
					setFocusComponent (m_textFieldPassword);
                            
					throw new Exception ("Mot de passe");
				}
			} catch (Exception e) {
				// display message
				String message = e.getMessage ();
				this.app.showConfirm (
	                        
					3,
	                        null,
	                    "" + message + " est vide.",
					this
							
						);
	                
				return;
			}
			// display message
			this.app.showProgressDialog (
                        
				1,
                        null,
                        null,
				"Envoi des donn\u00e9es d\u2019enregistrement de " + m_selectedAccountName + " au serveur...",
				this,
				null
                        
				);
			
			// send login data to server and wait for response
			this.app.getNetworkManager ().setMessageListener (this);
			
			this.app.getNetworkManager ().sendTransportRegistration (

					m_selectedAccount + "." + MainController.getDomain (),
					m_textFieldUsername.getText (),
					m_textFieldPassword.getText ()

				);
                
		} else if (m_state == 21) {
			m_email = m_textFieldEmail.getText ();
			if (m_email == null) {
				m_email = "";
			}

			String emailValue = (String) m_data;
			// An unchanged address, compared after trimming, is not sent again. An empty address
			// is allowed through, so the stored email can be cleared.
			if (m_email.trim ().equals (emailValue)) {
				this.app.showNextView();
				return;
			}
			// Validation runs on the untrimmed text, while the emptiness check uses the trimmed
			// text.
			if (!m_email.trim ().equals ("") && !TextUtils.isValidEmail (m_email)) {
				setFocusComponent (m_textFieldEmail);
				this.app.showConfirm (
							3,
							null,
							"L\u2019adresse \u00e9lectronique que vous avez saisie est incorrecte.",
							this
						);
				return;
			}
			this.app.showNextView();

			// show message
	        this.app.showProgressDialog (
	                    
	            1,
	                    null,
	            null,
	            "Enregistrement des param\u00e8tres de l\u2019e-mail...", 
	            this,
	                    null
						
	            );
	                
			// force to listen on separate command
	        this.app.getNetworkManager ().setMessageListener (this);
	        
			// send query
	        this.app.getNetworkManager ().sendEmailUpdate (m_email);
		}
	}

	public
	void
	onRightSoftkey ()
	{
		// States below 9 are the buzz and phone-number steps. State 13 always navigates back,
		// while the other states do so only when the screen was opened through an alias.
		if(m_state == 13)
			app.showSimpleDialog (32, this);
		else if(m_state < 9)
		{
			if(m_showThings)
			app.showSimpleDialog (32, this);
		else
			app.showNextView();
		}
		else if((m_state == 9) || (m_state == 16) )
		{
			if(m_showThings){
				m_state = 19;
				updateAnimation ();
				onComplete ();
				close();
			} else{
				m_state = 19;
				updateAnimation ();
				onComplete ();
				close();
			}
		}
		else if(m_state == 19){
			
			if(m_showThings){
				app.showSimpleDialog (39, (DialogListener) null);
				   
			} else{
				// Screen Back
				app.showNextView();
			}
		}
		else if(m_state == 21){
			
			app.showNextView();
		}
		
	}

	public void onSelect() {
        if (m_state == 4 || m_state == 5) {
            // enter
            onLeftSoftkey();
            
            return;
        } else if (m_state == 19) {
        	// get index
        	int index = focusIndex;
        	// The index into m_aContacts matches the focused item only because case 19 of
        	// resetContent adds one component per service, in the same order as m_aContacts. The
        	// header component and any added above the list must keep that one-to-one order.
        	String name = (String) m_aContacts.elementAt (index);
        	
        	// registered service: check registration on the gateway
        	if (app.hasService (name) == true) {
        		m_selectedIndex = name;
        		
                if (m_selectedIndex != null) {
                	m_selectedAccount = m_selectedIndex;
             // get friendly server name and save it
             m_selectedAccountName = RosterContact.protocolDisplayName (m_selectedAccount);

                	
                	this.app.showProgressDialog ( 
                            
                    	1,
                            null,
                            null,
                    	"V\u00e9rification de l\u2019inscription de " + m_selectedAccountName + "...",
                    	this,
                            null
								
                		);
                		
                		// force to listen on separate command
                		this.app.getNetworkManager ().setMessageListener (this);
                    
                		// send query
                		this.app.getNetworkManager ().sendTransportRegistrationRequest (

                            m_selectedIndex + "." + MainController.getDomain ()

								);
                    
                }
                
                return;
            }
            
            // AIM
            if (name.equals ("aim") == true) {
            		this.app.showSimpleDialog (20, this);
            	}
            // GTALK
            else if (name.equals ("gtalk") == true) {
            		this.app.showSimpleDialog (24, this);
            	}
            //MSN
            else if (name.equals ("live") == true){
            		this.app.showSimpleDialog (34, this);
            	}
            //HYVES
            else if (name.equals ("hyves") == true){
                this.app.showSimpleDialog (25, this);
                }
            // ICQ
            else if (name.equals ("icq") == true){
            		this.app.showSimpleDialog (21, this);
            	}
            // XMPP
            else if (name.equals ("xmpp") == true){
            		this.app.showSimpleDialog (26, this);
            	}
            // SKYPE
            else if (name.equals ("skype") == true){
            		this.app.showSimpleDialog (23, this);
            	}
            // YAHOO
            else if (name.equals ("yahoo") == true){
            		this.app.showSimpleDialog (22, this);
            	}
            // GaduGadu
            else if (name.equals("gadugadu") == true){
                app.showSimpleDialog (65, this);
            }

        }
	}

	protected
	int
	getTotalHeight ()
	{
		// In the list states, scrolling and height come from the choice list, because it fills the
		// whole content area.
		if (m_state == 4) {// continent selection: content area equals choice area
			return (m_choiceListContinents.getContentHeight ());
		} else if (m_state == 5) {
			// country selection: content area equals choice area
			return (m_choiceListCountries.getContentHeight ());
		} else {
			return (super.getTotalHeight ());
		}
	}
	
	protected
	int
	getScrollOffset ()
	{
		if (m_state == 4) { // continent selection: content area equals choice area
			return (m_choiceListContinents.getScrollOffset ());
		} else if (m_state == 5) {
			// country selection: content area equals choice area
			return (m_choiceListCountries.getScrollOffset ());
		} else {
			return (super.getScrollOffset ());
		}
	}


	public
	synchronized
	void
	onIncrement ()
	{
		// This assumes notice exists, which is only true after state 5 has built the scroller.
		// Resetting the scroll offset before scrollToSelected keeps the selection visible after
		// the height change.
		contentHeight += notice.getHeightBelow ();
		
		if (m_choiceListCountries != null) {
			m_choiceListCountries.setViewHeight (contentHeight);
			
			// force set correct scroll
			m_choiceListCountries.setScrollOffset (0);
			m_choiceListCountries.scrollToSelected ();
		}
	}

	public
	synchronized
	void
	onDecrement ()
	{
		contentHeight -= notice.getHeightBelow ();
		
		if (m_choiceListCountries != null) {
			m_choiceListCountries.setViewHeight (contentHeight);
		}
	}

	public
	synchronized
	void
	onSelect (String name)
	{
		if (m_choiceListCountries != null) {
			String[] cl = m_choiceListCountries.getItemsFromSelection();
			
			if (cl != null) {
				int index;
				
				// The country is matched by name among the items in the current selection. An
				// unknown name leaves the selection unchanged.
				index = TextUtils.findIdByName (cl, name);
				
				if (index != -1) {
					// update index
					m_choiceListCountries.setSelectedIndex (index);
					m_choiceListCountries.scrollToSelected ();
					// update ui
					this.app.repaint ();
				}
			}
		}
	}
	}
