package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.util.Currency;

/** Stand-in for a product's price: currency and decimal value. */
public class Price
{
	private final Currency		m_currency;
	private final BigDecimal	m_value;

	public Price(Currency _currency, BigDecimal _value)
	{
		m_currency = _currency;
		m_value = _value;
	}

	public Currency getCurrency()	{ return m_currency; }
	public BigDecimal getValue()	{ return m_value; }

	@Override
	public String toString()
	{
		return m_currency.getCurrencyCode() + " " + m_value;
	}
}
