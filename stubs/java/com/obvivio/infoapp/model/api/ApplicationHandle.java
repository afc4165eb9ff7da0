/* Stand-in for the InfoApp engine (com.obvivio.infoapp.model.api): an application. */
package com.obvivio.infoapp.model.api;

import com.obvivio.infoapp.engine.api.AppException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An application model. The stand-in reads the plainest screen design: a
 * screenDesign element holding screen elements (text and dataView content),
 * dataView elements (column and row elements, a row being comma separated
 * values) and image elements (name, file).
 */
public class ApplicationHandle
{
	private Project project;

	public ApplicationHandle(Project project)
	{
		this.project = project;
	}

	public Project getProject()
	{
		return project;
	}

	/**
	 * Reads a screen design through the project's entry handle.
	 */
	public byte[] readScreenDesign(String name) throws AppException
	{
		try (InputStream in = project.getEntryHandle().getInputStream(name))
		{
			return in.readAllBytes();
		}
		catch (Exception e)
		{
			throw new AppException("cannot read screen design " + name + " of " + project.getRoot(), e);
		}
	}

	/**
	 * The image the screen design names, null if it names none.
	 */
	public ImageResourceHandle getImageResource(String screenDesign, String device, String screen, String locale,
			String imageName) throws AppException
	{
		Element image = find(parse(screenDesign, readScreenDesign(screenDesign)), "image", imageName);
		return image == null ? null : new ImageResourceHandle(image.getAttribute("file"));
	}

	/**
	 * The screenDesign element of a screen design.
	 */
	public static Element parse(String name, byte[] design) throws AppException
	{
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(design)).getDocumentElement();
			if (root.getTagName().equals("screenDesign"))
				return root;
		}
		catch (Exception e)
		{
			throw new AppException("cannot parse screen design " + name, e);
		}
		throw new AppException(name + " is not a screen design", null);
	}

	/**
	 * The child element of that tag and name, null if there is none.
	 */
	public static Element find(Element parent, String tag, String name)
	{
		for (Element e : children(parent, tag))
		{
			if (e.getAttribute("name").equals(name))
				return e;
		}
		return null;
	}

	/**
	 * The child elements with that tag, all of them for a null tag.
	 */
	public static List<Element> children(Element parent, String tag)
	{
		List<Element> children = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag)))
				children.add((Element) n);
		}
		return children;
	}
}
