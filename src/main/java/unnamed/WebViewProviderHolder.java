package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Holder for a {@link WebViewProviderBoundaryInterface}.
 */
public final class WebViewProviderHolder {

    /** The wrapped provider boundary object. */
    public final WebViewProviderBoundaryInterface provider;

    /**
     * Wraps the provider boundary object.
     */
    public WebViewProviderHolder(WebViewProviderBoundaryInterface provider) {
        // Stores the reference as given; null is not rejected here.
        this.provider = provider;
    }
}
