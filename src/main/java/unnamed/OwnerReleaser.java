package unnamed;

/**
 * Releasable adapter holding an Owner.
 */
public final class OwnerReleaser implements Releasable {
    public final Owner delegate;

    /**
     * A null delegate is accepted here and fails only in release().
     */
    public OwnerReleaser(Owner delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void release() {
        // only checks that the delegate is present
        delegate.getClass();
    }
}
