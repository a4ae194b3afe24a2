/*
 * Declares the source of localized text for consent screens: a portal config is supplied,
 * translations are loaded through a coroutine-style call, and typed text objects are returned for
 * each screen.
 */
package com.inmobi.cmp.data.repository;

import com.inmobi.cmp.core.model.portalconfig.PortalConfig;
import com.inmobi.cmp.data.model.CCPAScreen;
import com.inmobi.cmp.data.model.InitScreen;
import com.inmobi.cmp.data.model.LegInterestScreen;
import com.inmobi.cmp.data.model.OptionsScreen;
import com.inmobi.cmp.data.model.PartnerDetailLabel;
import com.inmobi.cmp.data.model.PartnerScreen;
import com.inmobi.cmp.data.model.PartnersDisclosureLabels;
import com.inmobi.cmp.data.model.StacksScreen;

import kotlin.coroutines.Continuation;

public interface TranslationsTextRepository {

    void setPortalConfig(PortalConfig portalConfig);

    /**
     * Takes a Kotlin Continuation and returns Object, so Java callers see this coroutine-style
     * loading method in that form.
     */
    Object getTextTranslations(Continuation continuation);

    CCPAScreen getCCPAScreenText();

    InitScreen getInitScreenTexts();

    LegInterestScreen getLegInterestScreenTexts();

    OptionsScreen getOptionsScreenTexts();

    PartnersDisclosureLabels getPartnersDisclosuresLabels();

    PartnerScreen getPartnerScreenTexts();

    PartnerDetailLabel getPartnersDetailLabels();

    StacksScreen getStacksScreenTexts();
}
