/*
 * Part of the backend stand-in (see BackendServer): the com.ixvoro libraries' calls (app update, slide captcha).
 */
package backend;

final class IxvoroApi implements BackendServer.Handler {
    @Override
    public BackendServer.Reply handle(BackendServer.Request request) {
        return null;
    }
}
