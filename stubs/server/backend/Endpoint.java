// Stands in for the app's backend server: one endpoint of the replacement server.
package backend;

public interface Endpoint {
    void handle(Call c) throws Exception;
}
