// Stand-in for the ads SDK's ResponseInfo: an empty class, as no ad response ever arrives here; nothing is fetched from a network.
package com.google.android.gms.ads;

public class ResponseInfo {
}
