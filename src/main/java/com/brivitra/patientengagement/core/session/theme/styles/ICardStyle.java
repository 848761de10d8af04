package com.brivitra.patientengagement.core.session.theme.styles;

/**
 * The style of one kind of card in a branded theme.
 */
public interface ICardStyle {
}
