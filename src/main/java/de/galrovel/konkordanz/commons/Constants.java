/*
 * Holds the shared keys and fixed numbers used across the app: module ids and display titles,
 * Intent extra names, SharedPreferences keys, note and search-result field names, and list view
 * type codes. FilterSortDataManager uses MODULES_COUNT and JAHRGAENGE_PAKETE_COUNT to size its
 * default search flags. JAHRGAENGE_PAKETE_COUNT is nine, one flag per package index that
 * generateSetOfDisabledJahrgaenge maps. KonkordanzApplication writes one boolean into the
 * preferences file named by FILE_NAME_PREFERENCES. Nothing here is computed. Renaming a persisted
 * key string orphans any value already saved under the old one.
 */
package de.galrovel.konkordanz.commons;

public final class Constants {

    //MODULE:
    public static final String MODULE_ID_KATECHISMUS = "Katechismus";
    public static final String MODULE_ID_CHORBUCH = "Chorbuch";
    public static final String MODULE_ID_GESANGBUCH = "Gesangbuch";
    public static final String MODULE_ID_LEHRE_UND_ERKENNTNIS = "LehreUndErkenntnis";
    public static final String MODULE_ID_BIBEL = "Bibel";
    public static final String MODULE_ID_LEITGEDANKEN = "Leitgedanken";
    public static final String MODULE_ID_UNSERE_FAMILIE = "UnsereFamilie";

    public static final String MODULE_TITLE_KATECHISMUS = "Katechismus";
    public static final String MODULE_TITLE_CHORBUCH = "Chorbuch";
    public static final String MODULE_TITLE_GESANGBUCH = "Gesangbuch";
    public static final String MODULE_TITLE_LEHRE_UND_ERKENNTNIS = "Lehre und Erkenntnis";
    public static final String MODULE_TITLE_BIBEL = "Die Bibel";
    public static final String MODULE_TITLE_LEITGEDANKEN = "Leitgedanken";
    public static final String MODULE_TITLE_UNSERE_FAMILIE = "Unsere Familie";

    /**
     * Must equal the length of MODULE_IDS and MODULE_TITLES, which hold seven each.
     * FilterSortDataManager creates exactly this many module search flags, all true by default, so
     * a new module means raising this count as well.
     */
    public static final int MODULES_COUNT = 7;

    /**
     * Parallel to MODULE_TITLES: a module's id and its title sit at the same index. For example,
     * index 4 pairs "Bibel" with "Die Bibel", so both arrays must keep the same order.
     */
    public static final String[] MODULE_IDS =
            new String[] {
                    MODULE_ID_KATECHISMUS,
                    MODULE_ID_CHORBUCH,
                    MODULE_ID_GESANGBUCH,
                    MODULE_ID_LEHRE_UND_ERKENNTNIS,
                    MODULE_ID_BIBEL,
                    MODULE_ID_LEITGEDANKEN,
                    MODULE_ID_UNSERE_FAMILIE
            };

    public static final String[] MODULE_TITLES =
            new String[] {
                    MODULE_TITLE_KATECHISMUS,
                    MODULE_TITLE_CHORBUCH,
                    MODULE_TITLE_GESANGBUCH,
                    MODULE_TITLE_LEHRE_UND_ERKENNTNIS,
                    MODULE_TITLE_BIBEL,
                    MODULE_TITLE_LEITGEDANKEN,
                    MODULE_TITLE_UNSERE_FAMILIE
            };

    // ARRAY LISTS:
    public static final int JAHRGAENGE_PAKETE_COUNT = 9;


    // TOP LIST ID:
    public static final String TOP_LIST_ID = "000";


    // EXTRAS IN INTENTS:
    public static final String INTENT_MODULE_ID_STRING = "intentModuleIdString";
    /**
     * These are only the names of Intent extras, not their values. Sender and receiver must use
     * the same constant, and the suffix names the type the value is put and read as: String, bool,
     * int or a string ArrayList.
     */
    public static final String INTENT_LIST_ID_STRING = "intentListIdString";
    public static final String INTENT_ARTIFACT_ID_STRING = "intentArtifactIdString";
    public static final String INTENT_ARTIFACT_FULLSCREENPAD_BOOL = "intentArtifactFullScreenPadBool";
    public static final String INTENT_LIST_TITLE_STRING = "intentListTitleString";
    public static final String INTENT_ARTIFACT_TITLE_STRING = "intentArtifactTitleString";

    public static final String INTENT_SEARCH_SECONDPAGE_BOOL = "intentSearchSecondPageBool";

    public static final String INTENT_EXPLICIT_MODULE_ID_STRING = "intentExplicitModuleIdString";
    public static final String INTENT_EXPLICIT_LIST_ID_STRING = "intentExplicitListIdString";
    public static final String INTENT_EXPLICIT_MODULE_INDEX_INT = "intentExplicitModuleIndexInt";

    public static final String INTENT_SEARCHTERMS_STRINGARRAYLIST = "intentSearchTermsStringArrayList";
    public static final String INTENT_SEARCH_CASESENSITIVE_BOOL = "intentSearchCaseSensitiveBool";


    //BUNDLE EXTRAS
    public static final String BUNDLE_SEARCHTERMS_STRING = "intentSearchTermsAsString";


    // FILE NAMES:
    public static final String FILE_NAME_PREFERENCES = "preferences";


    // AUTH:
    public static final String PREF_AUTH_UNIQUE_STRING = "authUniqueString";


    // MISC:
    public static final String PREFIX_SECTIONTITLE = "----";

    public static final String PREF_FONTCOLOR_BOOL = "prefFontcolorBool";
    public static final String PREF_FONTSIZE_INT = "prefFontsizeInt";
    public static final String PREF_FONTSIZE_FULLSCREENPAD_INT = "prefFontsizeFullScreenPadInt";
    public static final String PREF_LAST_ARTIFACT_ARTIFACT_ID_STRING = "prefLastArtifactArtifactId";
    public static final String PREF_LAST_ARTIFACT_ARTIFACT_TITLE_STRING = "prefLastArtifactArtifactTitle";
    public static final String PREF_LAST_ARTIFACT_MODULE_ID_STRING = "prefLastArtifactModuleId";
    /**
     * KonkordanzApplication stores this key as a boolean in the SharedPreferences file named by
     * FILE_NAME_PREFERENCES.
     */
    public static final String PREF_OUTOFMEMORYERROR_DOWNLOAD_UF_PDF_BOOL = "prefOutOfMemoryErrorDownloadUfPdfBool";

    public static final String PREF_SHOWNOTESONPAD_BOOL = "prefShowNotesOnPadBool";

    public static final String PREF_SHOWEDSEARCHINFOVIEW = "showedSearchInfoView";

    public static final String NOTES_TEXT = "notesText";
    public static final String NOTES_FAVORITE_BOOL = "notesFavorite";
    public static final String NOTES_RATING_INT = "notesRating";
    public static final String NOTES_LASTCHORPROBEN_ARRAY = "notesLastChorproben";
    public static final String NOTES_LASTGOTTESDIENSTE_ARRAY = "notesLastGottesdienste";

    // SEARCH:
    public static final String SEARCHRESULTITEM_TEXT = "searchresultitemText";
    public static final String SEARCHRESULTITEM_ARTIFACT_ID = "searchresultitemArtifactId";
    public static final String SEARCHRESULTITEM_ARTIFACT_TITLE = "searchresultitemArtifactTitle";
    public static final String SEARCHRESULTITEM_MODULE_ID = "searchresultitemModuleId";
    public static final String SEARCHRESULTITEM_FIRSTSEARCHTERMLOCATION_INT = "searchresultitemFirstSearchTermLocation";
    public static final String SEARCHRESULTITEM_RELEVANCECOUNTER_INT = "searchresultitemRelevanceCounter";

    // LEGAL NOTICE:
    public static final String LEGALNOTICE_YEAR = "2022";
    public static final String LEGALNOTICE_VERSION = "1.3";

    // Types:
    public static final int LIST_ITEM_VIEW_TYPE_SEPARATOR = 0;
    public static final int LIST_ITEM_VIEW_TYPE_BASIC = 1;
    public static final int LIST_ITEM_VIEW_TYPE_BASIC_IMAGE_SELECT = 2;
    public static final int LIST_ITEM_VIEW_TYPE_SUBTITLE_IMAGE = 3;
    public static final int LIST_ITEM_VIEW_TYPE_SEARCH = 4;
    public static final int LIST_ITEM_VIEW_TYPE_UF_IMAGE = 5;
    /**
     * The view types run from 0 to 5 without gaps, and this count is one more than the highest.
     * That is the range Android list adapters expect from getItemViewType, so a new type takes the
     * next number and raises this count.
     */
    public static final int COUNT_LIST_ITEM_VIEW_TYPES = 6;

}
