/*
 * Declares an empty public class with no fields or methods.
 */
package gov.priretec.tsunami.cmi;

public class TestMeOut {
}
