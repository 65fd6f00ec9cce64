/*
 * Unchecked exception type that adds no members to RuntimeException.
 */
package com.solrerix.core.exceptions;

public class NotImplementedException extends RuntimeException {
}
