/*
 * Builds search processes and a matched-text resolver from one captured pattern and set of
 * options.
 */
package torn.editor.search;

interface SearchConfiguration
{
	SearchProcess startSearch();
	MatchedTextResolver getMatchedText();
}
