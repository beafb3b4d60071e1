/*
 * Part of the backend stand-in (see BackendServer): the VoIP SDK's HTTP calls.
 */
package backend;

final class VoipApi implements BackendServer.Handler {
    @Override
    public BackendServer.Reply handle(BackendServer.Request request) {
        return null;
    }
}
