package dyte.io.uikit.screens.webinar

import dyte.io.uikit.screens.groupcall.DyteGroupCallFragment

/**
 * The webinar screen: the group call's screen, whose grid shows the empty-stage view while nobody
 * is on stage, and whose bar asks for the stage where the preset has one.
 */
class DyteWebinarFragment : DyteGroupCallFragment()
