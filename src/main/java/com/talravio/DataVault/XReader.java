package com.talravio.DataVault;

import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

/**
 * Pull reader over Android's XmlPullParser.
 */
public class XReader
{
	private final XmlPullParser _parser;

	XReader(Reader reader) throws Exception
	{
		_parser = Xml.newPullParser();
		_parser.setInput(reader);
	}

	int nextTag() throws Exception
	{
		return _parser.nextTag();
	}

	void require(int type, String name) throws Exception
	{
		_parser.require(type, null, name);
	}

	String getName()
	{
		return _parser.getName();
	}

	String getAttributeValue(String name)
	{
		return _parser.getAttributeValue(null, name);
	}

	String nextText() throws Exception
	{
		return _parser.nextText();
	}
}
