/*
 * Shared base for loaders that fetch XML from a URL template. A template holds placeholders such
 * as $TOUR_ID$, $STAGE_ID$, $STAGE_NUMBER$ and $INDEX$, which are filled from the loader's tour, a
 * stage or an index. The language set through setLanguage can rewrite the template file name and
 * chooses localized text in parsed XML. Per-stage helpers give the retry rule and delay. The
 * unload methods cancel pending requests and flush in-memory copies, using the same URL that was
 * built for loading.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.Date;
import java.util.Iterator;

public class BaseLoader extends XMLLoader {

    public Tour tour;
    public String region;
    public String template;
    public boolean useLanguage = true;
    public boolean updateTemplateForLanguage;
    public long delay;
    public long maxDelay;

    protected String language;

    @Override
    public void reset() {
        tour = null;
        template = null;
        super.reset();
    }

    public void setLanguage(String language) {
        this.language = language;

        // Only non-English languages rewrite the template, turning every '.xml' into
        // '_<language>.xml'; for example, 'stages.xml' with 'ja' becomes 'stages_ja.xml'. Because
        // the rewrite works on the current template, a second non-English call adds another
        // suffix, so 'stages_ja.xml' with 'fr' becomes 'stages_ja_fr.xml'.
        if( template != null && useLanguage && updateTemplateForLanguage && language != null && !language.equals("en") ) {
            String languageCode = "_" + this.language + ".xml";
            template = template.replace(".xml", languageCode);
        }
    }

    /**
     * With a template set but no tour, the result is an empty string rather than null.
     */
    protected String getURL() {
        if( template != null && template.length() > 0 )
            return stringFromTemplate(template);
        else
            return null;
    }

    protected String getURL(Stage stage) {
        if( template != null && template.length() > 0 )
            return stringFromTemplateAndStage(template, stage);
        else
            return null;
    }

    public void unloaded() {
        killAllRequests();
        flushMemoryVersions();
    }

    public void unloaded(Stage stage) {
        killRequestForData(stage);
        // The URL is rebuilt from the current template, so the flush reaches the cached copy only
        // if the template is unchanged since the stage was loaded.
        flushMemoryVersionsForURL(getURL(stage));
    }

    protected boolean isStagePast(Stage stage) {
        return DateUtils.isDayAfter(new Date(), stage.date, stage.timezone);
    }

    protected int getRetryRule(Stage stage) {
        return RetryForever;
    }

    /**
     * Past stages retry five times more slowly; for example, a delay of 30000 becomes 150000.
     */
    protected long getRetryDelay(Stage stage) {
        boolean isStagePast = isStagePast(stage);
        long retryDelay = delay;
        if( isStagePast ) retryDelay *= 5;
        return retryDelay;
    }

    /**
     * Every caller passes placeholder and value pairs together in one flat array.
     */
    protected String stringFromTemplateAndReplacements(String template, String replacements[]) {
        return StringUtils.stringFromTemplateAndReplacements(template, replacements);
    }
    
    protected String stringFromTemplateAndTourID(String template, long tour_id) {
        return stringFromTemplateAndReplacements(template, new String[] { "$TOUR_ID$", StringUtils.stringFromLong(tour_id) });
    }
    protected String stringFromTemplate(String template) {
        if( tour == null ) return "";

        return stringFromTemplateAndReplacements(template, new String[] {
                "$TOUR_ID$", StringUtils.stringFromLong(tour.tour_id),
        });
    }

    /**
     * Reads the tour id from the stage's own tour, so it works even when the loader's tour field
     * is unset.
     */
    protected String stringFromTemplateAndStage(String template, Stage stage) {
        return stringFromTemplateAndReplacements(template, new String[] {
                "$TOUR_ID$", StringUtils.stringFromLong(stage.tour.tour_id),
                "$STAGE_ID$", StringUtils.stringFromLong(stage.stage_id),
                "$STAGE_NUMBER$", stage.number
        });
    }

    protected String stringFromTemplateAndStageAndIndexWithLength(String template, Stage stage, long index, long length) {
        return stringFromTemplateAndReplacements(template, new String[] {
                "$TOUR_ID$", StringUtils.stringFromLong(stage.tour.tour_id),
                "$STAGE_ID$", StringUtils.stringFromLong(stage.stage_id),
                "$STAGE_NUMBER$", stage.number,
                "$INDEX$", StringUtils.stringFromLongWithLength(index, length)
        });
    }

    protected String stringFromTemplateAndIndexWithLength(String template, long index, long length) {
        if( tour == null ) return "";

        return stringFromTemplateAndReplacements(template, new String[] {
                "$TOUR_ID$", StringUtils.stringFromLong(tour.tour_id),
                "$INDEX$", StringUtils.stringFromLongWithLength(index, length)
        });
    }

    /**
     * Looks up localized text. For key 'name' and language 'ja', it returns a non-empty name_ja
     * child if there is one. Failing that, it returns the first non-empty child of names whose
     * language attribute is 'ja'. Failing that, it returns the name child or theDefault. With
     * useLanguage off, no language or 'en', the plain value is returned at once.
     */
    protected String localizedStringFromXMLKeyDefault(XML xml, String key, String theDefault) {
        String defaultValue = xml.getChildString(key, theDefault);

        if( !useLanguage ) {
            // If we aren't using the language, just return the default
            return defaultValue;
        }

        if( language == null || language.equals("en") ) {
            // If no language is set or the language is set to en return the default
            return defaultValue;
        }

        // If there is an entry for this specific language (key_ja) return it
        String languageValue = xml.getChildString(key + "_" + language, "");
        if( languageValue != null && languageValue.length() > 0 ) return languageValue;

        // Otherwise enumerate over all the nodes to check for language attributes
        XML nodes = xml.getChild(key + "s");
        if( nodes == null ) return defaultValue;

        Iterator<XML> i = nodes.getChildren().iterator();
        while( i.hasNext() ) {
            XML child = i.next();

            String aLanguage = child.getAttributeString("language", "");
            if( aLanguage == null || !aLanguage.equals(language) ) continue;
            String aValue = child.getText();
            if( aValue == null || aValue.length() == 0 ) continue;
            return aValue;
        }

        return defaultValue;
    }
}
