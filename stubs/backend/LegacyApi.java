/*
 * Part of the backend stand-in (see BackendServer): the legacy Java app's form POSTs.
 */
package backend;

final class LegacyApi implements BackendServer.Handler {
    @Override
    public BackendServer.Reply handle(BackendServer.Request request) {
        return null;
    }
}
