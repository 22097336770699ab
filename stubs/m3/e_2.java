/*
 * Stand-in for the HTTP transport of the Drive client (not the real library): the local Drive in
 * s3.a_2 needs no transport, so this holds nothing.
 */
package m3;

public class e_2 {
}
