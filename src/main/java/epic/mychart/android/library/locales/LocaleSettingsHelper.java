/*
 * Fragment that shows a plain single-choice ListView of locales. newInstance stores the
 * organization identifier in the arguments. onCreateView fills the list only when the current
 * WebServer's org id equals that value, so otherwise the list is empty. The display names and the
 * locales field must stay index-aligned, because a click maps its position back through the field.
 */
package epic.mychart.android.library.locales;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.components.ComponentFragment;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * Lists the locales the user's organization allows, each in its own language, with the one in use
 * checked. Picking one makes it the app's locale override, kept in the custom locale preference.
 */
public class LocaleSettingsHelper extends ComponentFragment {

    private static final String ARG_ORG_ID = "LocaleSettingsHelper#orgId";
    private static final String PREF_CUSTOM_LOCALE = "wp_key_preferences_custom_locale";

    /**
     * Index-aligned with the displayed names and rebuilt on every onCreateView.
     */
    private final List<PELocale> locales = new ArrayList<>();

    public static LocaleSettingsHelper newInstance(UserContext userContext) {
        LocaleSettingsHelper fragment = new LocaleSettingsHelper();
        Bundle args = new Bundle();
        // A null user or organization stores a null id, which never equals the non-null org id
        // required below, so the list stays empty.
        args.putString(ARG_ORG_ID, userContext == null || userContext.getOrganization() == null ? null : userContext.getOrganization().getIdentifier());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebServer server = WebServer.current;
        // Cleared first because onCreateView can run again on the same instance; without this,
        // entries would repeat.
        locales.clear();
        if (server != null && server.hasLocaleSettings() && server.getOrgId() != null
                && server.getOrgId().equals(requireArguments().getString(ARG_ORG_ID))) {
            locales.addAll(server.getLocaleSettings().getLocales(requireContext()));
        }
        List<String> names = new ArrayList<>();
        for (PELocale locale : locales) {
            Locale javaLocale = Locale.forLanguageTag(locale.getLocaleCode());
            // Each name is shown in its own language, e.g. the code "fr" shows as "français".
            names.add(javaLocale.getDisplayName(javaLocale));
        }
        ListView list = new ListView(requireContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, names));
        // indexOf depends on PELocale equality and gives -1 when the current locale is not among
        // the allowed ones.
        list.setItemChecked(locales.indexOf(LocaleUtil.getCurrentLocale()), true);
        list.setOnItemClickListener((parent, view, position, id) -> select(locales.get(position)));
        return list;
    }

    private void select(PELocale locale) {
        // The order is: persist the code, set the in-memory override, then let handleLocaleSwitch
        // react to the change.
        PreferenceStore.putString(PREF_CUSTOM_LOCALE, locale.getLocaleCode());
        LocaleUtil.setCurrentLocaleOverride(locale);
        LocaleUtil.handleLocaleSwitch(requireContext());
    }
}
