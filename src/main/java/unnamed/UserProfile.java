package unnamed;

/**
 * A profile of a Contact. This is some standard information like birthday,
 * gender and location.
 *
 */
public class UserProfile {
  
	/**
	 * The date of birth as entered by the user. <code>""</code> if not
	 * available, never <code>null</code>.
	 */
	public String birthDay = "";// day part of profile
	/**
	 * The date of birth as entered by the user. <code>""</code> if not
	 * available, never <code>null</code>.
	 */ 
	public String birthMonth = "";// month part of profile
	/**
	 * The date of birth as entered by the user. <code>""</code> if not
	 * available, never <code>null</code>.
	 */
	public String birthYear = "";// year part of profile
	/**
	 * Display labels for the two genders. The stored gender value is
	 * <code>"0"</code> for male and <code>"1"</code> for female,
	 * <code>""</code> means "not available".
	 */
	public static String maleLabel = "Masculin";
	/**
	 * Compared case-insensitively in matchesGender, so changing a label changes which stored
	 * values match.
	 */
	public static String femaleLabel = "Féminin";
	public String gender = "";// gender part of profile
	public String country = "";// country part of profile
	public String region = "";// region part of profile
	public String locality = "";// locality part of profile
	
	public RosterContact contact;

	public UserProfile (){}
	/**
	 * Creates a new Profile instance.
	 */
	public UserProfile(String birthDay, String birthMonth, String birthYear,
			String gender, String country, String region, String locality) {
		// Every argument must be non-null, since each one is trimmed.
		this.birthDay = birthDay.trim();
		this.birthMonth = birthMonth.trim();
		this.birthYear = birthYear.trim();
		this.gender = gender.trim();
		this.country = country.trim();
		this.region = region.trim();
		this.locality = locality.trim();
	}

	/**
	 * Sets a profile field identified by fieldName.
	 *
	 * @param fieldName
	 *            the name of the field; unknown names are ignored.
	 * @param value
	 *            the the new value of the field with the given name.
	 */
	public void setProfileField(String fieldName, String value) {
		// Field names are matched exactly and case-sensitively; value must be non-null.
		if (fieldName.equals("birth_dayofmonth")) {
			this.birthDay = value.trim();
		} else if (fieldName.equals("birth_month")) {
			this.birthMonth = value.trim();
		} else if (fieldName.equals("birth_year")) {
			this.birthYear = value.trim();
		} else if (fieldName.equals("gender")) {
			this.gender = value.trim();
		} else if (fieldName.equals("country")) {
			this.country = value.trim();
		} else if (fieldName.equals("region")) {
			this.region = value.trim();
		} else if (fieldName.equals("locality")) {
			this.locality = value.trim();
		}
	}

	/**
	 * Helper to detect whether the gender of a profile (as stored in
	 * profile.gender) matches the male or the female gender.
	 * 
	 * @param gender
	 *            the gender <code>String</code> to test (obtained from Profile
	 *            .gender).
	 * @param isMale
	 *            true to test for the male gender, false for the female one.
	 * @return <code>true</code> if the gender value matches the label or the
	 *         code of the requested gender.
	 */
	public static boolean matchesGender(String gender, boolean isMale) {
		if (isMale) {
		    // Both the code and the display label match, e.g. " masculin " or "0" for male.
		    if (gender.trim().toLowerCase().equals(maleLabel.toLowerCase()) ||
				gender.trim().equals("0"))
				return true;
			else
				return false;
		} else {
		    if ( gender.trim().toLowerCase().equals(femaleLabel.toLowerCase()) ||
					gender.trim().equals("1"))
					return true;
			else
				return false;
		}
	}

	/**
	 * Helper to create a profile gender value from two flags.
	 * @param isMale
	 *            True for male.
	 * @param isFemale
	 *            True for female.
	 * @return "0" if isMale or "1" if isFemale or "" if unknown.
	 */
	public static String genderCode(boolean isMale, boolean isFemale) {
		if (isMale)
			return "0";
		else if (isFemale)
			return "1";
		else
			return ""; // nothing
	}

	/**
	 * Helper to detect whether the gender of a profile represents a "unknown"
	 * gender or an undefined format by this API.
	 *
	 * @param gender
	 *            the gender <code>String</code> to check (obtained from Profile
	 *            .gender)
	 * @return <code>true</code> if the gender gender param is an unknown or
	 *         invalid gender String.
	 */
	public static boolean isUnknownGender(String gender) {
		// True for "" and for any value that is neither a code nor a label.
		if (!UserProfile.matchesGender(gender, true)
				&& !UserProfile.matchesGender(gender, false))
			return true;
		else
			return false;
	}

	/**
	 * @return <code>true</code> if all profile fields are blank.
	 */
	public boolean isEmpty() {
		
		// Blank fields count as empty.
		if (TextUtils.isBlank( birthDay ) && 
			TextUtils.isBlank( birthMonth ) &&  
			TextUtils.isBlank( birthYear ) &&  
			TextUtils.isBlank( gender ) &&  
			TextUtils.isBlank( locality ) &&  
			TextUtils.isBlank( region ) &&  
			TextUtils.isBlank( country ) )
			return true;
		else
		    return false;	
	}
	
	/**
	 * Helper to create a user friendly gender representation of the given
	 * protocol gender mapping.
	 *
	 * @param gender
	 *            "0", "1" or any other value
	 * @return user friendly String
	 */
	public static String genderLabel(String gender) {
		// Only the codes map to labels; any other value, including a label, is returned unchanged.
		if (gender.equals("0"))
			return maleLabel;
		else if (gender.equals("1"))
			return femaleLabel;
		else
			return gender;
	}

}
