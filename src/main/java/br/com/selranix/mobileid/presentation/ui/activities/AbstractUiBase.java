/*
 * Declares an empty abstract base type with no fields or methods.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

public abstract class AbstractUiBase {
}
