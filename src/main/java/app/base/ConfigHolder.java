package app.base;

import common.AppConfig;

/**
 * An activity that supplies the library's config; BaseActivity then starts analytics with it.
 */
public interface ConfigHolder {
    AppConfig getConfig();
}
