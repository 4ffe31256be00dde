/*
 * Marker interface that adds no members of its own to Subscriber.
 */
package unnamed;

public interface TypedListener extends Subscriber {
}
