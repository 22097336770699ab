/*
 * Stand-in for the Drive client's request initializer (not the real library): called on each
 * request before it runs, it sets the request's headers.
 */
package l3;

import java.io.IOException;

public interface l_2 {
    void a(j3.b_2 request) throws IOException;
}
