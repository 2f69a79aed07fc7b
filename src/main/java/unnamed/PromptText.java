package unnamed;

/**
 * Builds French prompt texts by interleaving template fragments with parameters.
 */
public final class PromptText {

    /**
     * An optional per-id permutation that reorders params before they are inserted; every entry
     * here is null, so params are used in the order given.
     */
    private static short[][] remap = {
        /* 0 */ null,
        /* 1 */ null,
        /* 2 */ null,
        /* 3 */ null,
        /* 4 */ null,
        /* 5 */ null,
        /* 6 */ null,
        /* 7 */ null,
        /* 8 */ null,};
    private static String[][] templates = {
        /* 0 */ new String[]{"Salon ", "-", " sur ", " salons trouvés. Sélectionnez un salon dans lequel entrer."},
        /* 1 */ new String[]{"Votre message vocal est prêt à être envoyé à ", ". Le message dure ", " seconde(s) et pèse ", " kB"},
        /* 2 */ new String[]{"Vous vous êtes correctement enregistré(e) à la passerelle ", ". Dans quelques secondes, vos ", " contacts seront ajoutés à votre liste de contacts."},
        /* 3 */ new String[]{"Voulez-vous effacer le message vocal de ", " sur ", " de votre galerie en ligne?"},
        /* 4 */ new String[]{"", " sur ", " utilisateurs trouvés. Sélectionnez un utilisateur pour afficher son profil ou l’ajouter à votre liste de contacts."},
        /* 5 */ new String[]{"Appuyez sur ", " pour enregistrer votre message vocal pour ", ". Durée maximum d'enregistrement est ", " seconde(s)."},
        /* 6 */ new String[]{"", "-", " sur ", " utilisateurs trouvés. Sélectionnez un utilisateur pour afficher son profil ou l’ajouter à votre liste de contacts."},
        /* 7 */ new String[]{"Salon ", " sur ", " Salons trouvés. Sélectionnez salon pour entrer."},
        /* 8 */ new String[]{"Vous avez reçu un message vocal de « ", " » de ", " secondes."},};

    public static final String
            valueA = null,
            valueB = null,
            valueC = null,
            valueD = null;

    /**
     * Returns the formatted text for the entry which
     * identifier is specified as the given <code>id</code>.
     * @param id the unique identifier of the PROMPT text.
     * @param params the array containing all the parameters to substitute and
     * which value will inserted into final text.
     * @return the PROMPT text formatted with the given arguments.
     */
    public static final String format(int id, String[] params) {
        // id must be between 0 and 8, or the array access throws.
        short[] indexes = remap[id];
        if (indexes != null) {
            String[] values = new String[indexes.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = params[indexes[i]];
            }
            params = values;
        }
        String[] chunks = templates[id];
        StringBuffer sb = new StringBuffer();
        int i;
        // Fragment i comes before parameter i. For example, id 3 with {"A", "B"} gives
        // "Voulez-vous effacer le message vocal de A sur B de votre galerie en ligne?". Passing
        // more parameters than fragments throws.
        for (i = 0; i < params.length; i++) {
            sb.append(chunks[i]).append(params[i]);
        }
        for (i = params.length; i < chunks.length; i++) {
            sb.append(chunks[i]);
        }
        return sb.toString();
    }
}
