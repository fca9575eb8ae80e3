package br.com.selranix.mobileid;

/**
 * The app's root and launcher: the tabbed home screen.
 */
public class MainActivity extends MainActivityTabbed2 {
}
