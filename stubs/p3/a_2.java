/*
 * Stand-in for the JSON factory of the Drive client (not the real library): the local Drive in
 * s3.a_2 parses no JSON, so this holds nothing.
 */
package p3;

public class a_2 {
}
