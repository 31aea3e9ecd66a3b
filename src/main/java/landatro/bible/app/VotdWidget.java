/*
 * Final subclass of BaseVotdWidget that adds nothing and inherits all behaviour.
 */
package landatro.bible.app;

import widget.BaseVotdWidget;

public final class VotdWidget extends BaseVotdWidget {}
