/*
 * Part of the backend stand-in (see BackendServer): the Kotlin app's calls (NetManager's two services).
 */
package backend;

final class AppApi implements BackendServer.Handler {
    @Override
    public BackendServer.Reply handle(BackendServer.Request request) {
        return null;
    }
}
