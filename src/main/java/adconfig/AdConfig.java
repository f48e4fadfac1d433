package adconfig;

/**
 * One ad placement: the provider ("AM" is AdMob), its ad unit, a provider-specific extra value
 * ("0" when unused) and the load timeout in ms.
 */
public final class AdConfig {

    public final String provider;
    public final String adUnitId;
    public final String extra;
    public final long timeout;

    public AdConfig(String provider, String adUnitId, String extra, long timeout) {
        this.provider = provider;
        this.adUnitId = adUnitId;
        this.extra = extra;
        this.timeout = timeout;
    }
}
