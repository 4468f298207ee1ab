/*
 * Bridges Android resources and the device locale settings to a LocaleSource. The constructor
 * registers a lookup that resolves a string resource by name, either in the current configuration
 * or under a locale given as a tag. toLocale turns dash- or underscore-separated tags into Locale
 * objects. findSupportedLocale matches the device's preferred locales against a supported list,
 * with a different strategy per API level. onConfigurationChanged forwards the new system locale
 * list to the same LocaleSource.
 */
package app.locale;

import localization.LocaleSource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleStringProvider {
    @NonNull
    public final Context context;
    @NonNull
    public final LocaleSource localeSource;

    @SuppressLint({"AppBundleLocaleChanges", "DiscouragedApi"})
    public final LocaleSource.StringLookup stringLookup = new LocaleSource.StringLookup() {
        @Override
        public String lookup(@NonNull String key, @Nullable final String tag) {
            Context localizedContext = context;
            // A null tag resolves against the provider's own configuration; otherwise a copy of
            // that configuration gets the parsed locale, so the base context is left unchanged.
            if (tag != null) {
                Locale locale = toLocale(tag);
                Configuration configuration = new Configuration(context.getResources().getConfiguration());
                configuration.setLocale(locale);
                localizedContext = context.createConfigurationContext(configuration);
            }

            // The package name comes from the base context, because a configuration context keeps
            // the same package.
            String packageName = context.getPackageName();
            int resId = localizedContext.getResources().getIdentifier(key, "string", packageName);
            // getIdentifier returns 0 when no string resource has that name, and the lookup then
            // yields null rather than throwing.
            return (resId != 0) ? localizedContext.getResources().getString(resId) : null;
        }
    };

    public LocaleStringProvider(@NonNull Context context, @NonNull LocaleSource localeSource) {
        this.context = context;
        this.localeSource = localeSource;
        this.localeSource.setStringLookup(stringLookup);
    }

    public static @NonNull Locale toLocale(@NonNull String tag) {
        // Support dash and underscores as separators, e.g. "en-US" or "es_LA".
        String[] localeParts = tag.replace('_', '-').split("-", -1);
        String language = localeParts[0];
        String script = "";
        int scriptPart = 1;  // part index that may be a script part
        // A four-character second part is taken as a script and moves the region index one step
        // on, e.g. "zh_Hant_TW" gives language zh, script Hant, region TW.
        if (localeParts.length > 1 && localeParts[scriptPart].length() == 4) {
            script = localeParts[scriptPart];
            scriptPart++;
        }
        String country = "";
        // Only a part of two or three characters becomes the region, e.g. "US" or "419"; a part of
        // any other length is ignored. Locale.Builder rejects ill-formed values with
        // IllformedLocaleException.
        if (localeParts.length > scriptPart && localeParts[scriptPart].length() >= 2 && localeParts[scriptPart].length() <= 3) {
            country = localeParts[scriptPart];
        }
        return new Locale.Builder().setLanguage(language).setScript(script).setRegion(country).build();
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public Locale findSupportedLocale(@Nullable List<Locale> supportedLocales) {
        // Null is returned only here; each other branch falls back to the first supported locale.
        if (supportedLocales == null || supportedLocales.isEmpty()) {
            // No supported languages to choose from
            return null;
        } else if (Build.VERSION.SDK_INT >= 26) {
            // Each system locale contributes three ranges, most specific first, and the system
            // list order is kept, e.g. pt-BR gives "pt-BR", "pt", "pt-*". Locale.lookup then picks
            // the best single match by that priority.
            List<Locale.LanguageRange> languageRanges = new ArrayList<>();

            LocaleList localeList = context.getResources().getConfiguration().getLocales();
            for (int i = 0, count = localeList.size(); i < count; i++) {
                Locale locale = localeList.get(i);
                // Build language range string
                String languageRange = locale.getLanguage();
                if (!locale.getScript().isEmpty()) languageRange += "-" + locale.getScript();
                if (!locale.getCountry().isEmpty()) languageRange += "-" + locale.getCountry();
                // Language ranges added from most specific to least specific.
                //ex: "en-US"
                languageRanges.add(new Locale.LanguageRange(languageRange));
                //ex: "en"
                languageRanges.add(new Locale.LanguageRange(locale.getLanguage()));
                //ex: "en-*"
                languageRanges.add(new Locale.LanguageRange(locale.getLanguage() + "-*"));
            }
            Locale match = Locale.lookup(languageRanges, supportedLocales);
            if (match != null) return match;
            // Fall back to the first supported locale if no match is found.
            return supportedLocales.get(0);
        } else if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = context.getResources().getConfiguration().getLocales();
            // Basic implementation using LocaleList class. LocaleList ordered by priority.
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                for (Locale s : supportedLocales) {
                    // First try to find a supported locale match exactly as specified.
                    if (locale.equals(s)) return s;
                }
                for (Locale s : supportedLocales) {
                    // Next, a supported locale whose language tag equals the system locale's language.
                    if (locale.getLanguage().equals(s.toLanguageTag())) return s;
                }
                for (Locale s : supportedLocales) {
                    // Finally, a supported locale with the same language.
                    if (locale.getLanguage().equals(s.getLanguage())) return s;
                }
            }
            return supportedLocales.get(0);
        } else {
            // Only the deprecated single-locale configuration is available
            //noinspection deprecation
            Locale localesMatch = context.getResources().getConfiguration().locale;
            // The single legacy locale can be null, in which case matching is skipped.
            if (localesMatch != null) {
                for (Locale locale : supportedLocales) {
                    if (localesMatch.equals(locale)) return locale;
                }
                for (Locale locale : supportedLocales) {
                    // Matching compares the language with toString(), so a supported "fr" matches
                    // a system fr_FR, but "fr_CA" does not.
                    if (localesMatch.getLanguage().equals(locale.toString())) return locale;
                }
            }
            return supportedLocales.get(0);
        }
    }

    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Locales are collected in system priority order; before API 24 the list has exactly one
        // element, the legacy locale.
        List<Locale> currentSystemLocales = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList locales = newConfig.getLocales();
            for (int i = 0, count = locales.size(); i < count; i++) {
                currentSystemLocales.add(locales.get(i));
            }
        } else {
            //noinspection deprecation
            currentSystemLocales.add(newConfig.locale);
        }
        localeSource.sendLocales(currentSystemLocales);
    }
}
