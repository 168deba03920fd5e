package com.torlavex.festival.rest.abdera.composer.model;

import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generic.ServerGenericOperations;
import com.torlavex.festival.rest.ActionCommand;
import com.torlavex.festival.rest.RestCommandFactory;
import com.torlavex.festival.rest.abdera.composer.model.DocumentConstants.DocumentElement;
import com.torlavex.festival.rest.abdera.composer.model.builders.DocumentSummaryBuilder;
import com.torlavex.festival.rest.abdera.composer.model.builders.ObjectBuilder;
import com.torlavex.festival.rest.abdera.composer.model.builders.TypeSystemBuilder;
import com.torlavex.festival.rest.command.Attribute;
import com.torlavex.festival.rest.command.CreateDocument;
import com.torlavex.festival.rest.command.DocumentSummary;
import com.torlavex.festival.rest.command.GroupEdit;
import com.torlavex.festival.rest.result.DocumentResult;

import java.io.InputStream;
import java.util.Stack;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ComposerDocumentParser
	extends DocumentParser
{		
	/**
	 * Maps namespace and local name pairs to processors; elements inside the body that match none
	 * of these go to AnyElementProcessor.
	 */
	private ElementCommandBuilderMap translationMap = new ElementCommandBuilderMap(new ElementCommandBuilder[]
	{
		new ElementCommandBuilder("http://www.w3.org/TR/REC-html40", DocumentElement.BODY.toString(), new BodyProcessor()),
		new ElementCommandBuilder("http://schema.ibm.com/rdm/2008/attribute/style", DocumentElement.DOCUMENTATTRS.toString(), new AttributeGroupTypeProcessor()),
		new ElementCommandBuilder("http://schema.ibm.com/rdm/2008/attribute/style", DocumentElement.ARTIFACTATTRS.toString(), new AttributeGroupTypeProcessor()),
		new ElementCommandBuilder("http://schema.ibm.com/rdm/2008/attribute/style", DocumentElement.VALIDCONTENTTYPE.toString(), new DummyProcessor()),
		new ElementCommandBuilder("http://schema.ibm.com/rdm/2008/attribute/style", DocumentElement.ATTRIBUTEGROUP.toString(), new AttrGroupProcessor()),
		new ElementCommandBuilder("http://schema.ibm.com/rdm/2008/attribute/style", DocumentElement.BASICATTR.toString(), new AttrTypeProcessor()),
		new ElementCommandBuilder("http://schema.ibm.com/rdm/2008/attribute/style", DocumentElement.ENUMATTR.toString(), new AttrTypeProcessor()),
		new ElementCommandBuilder("http://schema.ibm.com/rdm/2008/attribute/style", DocumentElement.ENUMVALUES.toString(), new EnumValueProcessor()),
		new ElementCommandBuilder("http://jazz.net/xmlns/alm/rm/Base/v0.1", DocumentElement.DESCRIPTION.toString(), new DescriptionProcessor()),
		new ElementCommandBuilder("http://jazz.net/xmlns/alm/rm/Base/v0.1", DocumentElement.LINK.toString(), new BaseLinkProcessor()),
		new ElementCommandBuilder("http://schema.ibm.com/rdm/2008/Attribute", DocumentConstants.ATTR_VALUES_LIST, new DocumentAttributeProcessor())
	});
	
	private DocumentSummaryBuilder documentSummaryBuilder;
	private CreateDocument createDocumentCommand;
	private TypeSystemBuilder typeSystemBuilder;
	private GroupEdit objectGrouping;
	
	public ComposerDocumentParser(InputStream inputStream, Urn documentUrn, String sessionId)
	{
		super(inputStream, documentUrn, sessionId);
		// The map and the any-element processor have to be set before build runs, since parsing
		// depends on both.
		super.setCommandBuilderMap(translationMap);
		super.setAnyElementProcessor(new AnyElementProcessor());
	}
	
	/**
	 * Build the document commands, creating the document first if it has no urn.
	 * 
	 * @param server The server operations, supplying the command factory.
	 * @return The result of processing the document.
	 */
	@Override
	public DocumentResult build(ServerGenericOperations server)
	{
		RestCommandFactory commandFactory = server.getCommandFactory();
		// With no document urn, a create command is queued first so it comes before every command
		// produced by parsing.
		if(null == getDocumentUrn())
		{
			// We don't have a Document URN, so this is a doc creation.
			
			// So create the doc
			createDocumentCommand = commandFactory.makeCreateDocumentCommand(getRepositoryUrn(), getDocumentName());
			
			// Add it to the command list
			addCommand(createDocumentCommand);
		}
		
		// Create a builders for these elements
		typeSystemBuilder = new TypeSystemBuilder();
		// Both builders are created fresh on every build, so state from an earlier parse does not
		// leak into this one.
		documentSummaryBuilder = new DocumentSummaryBuilder();

		// Execute any internal processing
		return super.build(server);
	}
	
	/**
	 * Adds the document summary to the object group.
	 * Doesn't issue the summary command if no body was processed.
	 */
	@Override
	protected void documentEndCallback(RestCommandFactory commandFactory)
	{
		// objectGrouping is only set when a body element closes, so a document without a body
		// issues no summary command.
		if(null != objectGrouping)
		{
			// Now we can add the document summary to the objects of the body.
			DocumentSummary summary = commandFactory.makeDocumentSummaryCommand();
			// The summary has to be built after the whole stream is read, because link and
			// attribute values may come after the body.
			documentSummaryBuilder.build(summary);
			
			objectGrouping.addCommand(summary);
		}
	}
	
	/**
	 * Dummy processor that skips the valid content type element
	 *
	 */
	private static class DummyProcessor implements ElementProcessor
	{
		@Override
		public void processElement(Stack<ActionCommand> currentCommand, XMLStreamReader inputStream, RestCommandFactory commandFactory)
			throws XMLStreamException
		{
			// The whole valid content type subtree is consumed so its child elements never reach
			// any processor.
			skipToCloseOfElement(inputStream, DocumentElement.VALIDCONTENTTYPE.toString());
		}
			
		@Override
		public void handleClose(Stack<ActionCommand> currentCommand)
		{
			// NOP
		}
	}
	
	/**
	 * This processes the document and artifact attribute groups
	 *
	 */
	private class AttributeGroupTypeProcessor implements ElementProcessor
	{
		@Override
		public void processElement(Stack<ActionCommand> currentCommand, XMLStreamReader inputStream, RestCommandFactory commandFactory)
			throws XMLStreamException
		{
			// Set the scope, this may need moving on from here
			typeSystemBuilder.setGroupScope(inputStream);
			
			// Process Internal, reading in the new scope.
			// When the stream exhausts, we return to the starElement,
			// and it continues.
			processInternal(currentCommand, commandFactory);
		}
			
		@Override
		public void handleClose(Stack<ActionCommand> currentCommand)
		{
			// NOP
		}
	}	

	/**
	 * This processes an attribute group
	 *
	 */
	private class AttrGroupProcessor implements ElementProcessor
	{
		@Override
		public void processElement(Stack<ActionCommand> currentCommand, XMLStreamReader inputStream, RestCommandFactory commandFactory)
			throws XMLStreamException
		{
			// Reset the values
			typeSystemBuilder.setGroupNamespaceAndName(inputStream);
			
			// Process Internal, reading in the new scope.
			// When the stream exhausts, we return to the starElement,
			// and it continues.
			processInternal(currentCommand, commandFactory);
		}
			
		@Override
		public void handleClose(Stack<ActionCommand> currentCommand)
		{
			// NOP
		}
	}	

	/**
	 * This processes the style:basicAttr and style:enumAttr
	 *
	 */
	private class AttrTypeProcessor implements ElementProcessor
	{
		@Override
		public void processElement(Stack<ActionCommand> currentCommand, XMLStreamReader xmlStream, RestCommandFactory commandFactory)
			throws XMLStreamException
		{
			// See if the attribute exists
			Attribute attributeCommand = typeSystemBuilder.getAttribute(xmlStream);
 
			// If not then create
			if(null == attributeCommand)
				attributeCommand = commandFactory.makeAttributeCommand();
 
			// Set the attribute details
			typeSystemBuilder.setTypeAttributes(xmlStream);
			
			// Take the xml and build up the command.
			typeSystemBuilder.buildAttribute(attributeCommand);
			
			// Identify this as the attribute command for any enumeration values
			currentCommand.push(attributeCommand);
			
			// Process Internal, either for "readOnly", or for enumeration values.
			// When the stream exhausts, we return to the starElement,
			// and it continues.
			processInternal(currentCommand, commandFactory);
		}
			
		@Override
		public void handleClose(Stack<ActionCommand> currentCommand)
		{
			// Pop the attribute
			currentCommand.pop();
		}
	}
	
	/**
	 * This processes the enumerated values
	 *
	 */
	private class EnumValueProcessor implements ElementProcessor
	{
		@Override
		public void processElement(Stack<ActionCommand> currentCommand, XMLStreamReader xmlStream, RestCommandFactory commandFactory)
			throws XMLStreamException
		{
			// We should have an attribute at the top of the stack already put there by the attrProcessor
			Attribute attributeCommand = (Attribute)currentCommand.peek();
			
			// Build the Enumeration Data from the Xml within this element.
			typeSystemBuilder.buildEnumerationDetails(xmlStream, attributeCommand);
			
			skipToCloseOfElement(xmlStream, DocumentElement.ENUMVALUES.toString());
		}
			
		@Override
		public void handleClose(Stack<ActionCommand> currentCommand)
		{
			// NOP
		}
	}	

	/**
	 * At this point the type system is complete, however there is no instruction to send it yet, this occurs now.
	 *
	 */
	private class BodyProcessor implements ElementProcessor
	{
		@Override
		public void processElement(Stack<ActionCommand> currentCommand, XMLStreamReader xmlStream, RestCommandFactory commandFactory)
			throws XMLStreamException
		{
			// Group all next commands together, and add it on completion.
			// Or else we lose all the type system if there are no objects.
			addCommand(commandFactory.makeTypeSystemGroupCommand(typeSystemBuilder.getAllAttributes()));

			// OK The Type System is created. 
			// we need to sort out the order things happen 
			// so lets start workling on the objects being processed. 
			GroupEdit groupCommand = commandFactory.makeObjectGroupEditCommand();
			
			// Unmatched elements go to AnyElementProcessor only while inside the body; handleClose
			// turns this off again.
			setProcessAny(true);
			
			// Set this as the grouping command and lift out of the loop.
			currentCommand.push(groupCommand);

			// Process Internal, reading in the new scope.
			// When the stream exhausts, we return to the starElement,
			// and it continues.
			processInternal(currentCommand, commandFactory);
			
			// We then retrieve the objectGrouping above, and add it here
			addCommand(groupCommand);
		}
			
		@Override
		public void handleClose(Stack<ActionCommand> currentCommand)
		{
			setProcessAny(false);

			// When we exit from more tags.
			objectGrouping = (GroupEdit)currentCommand.pop();
		}
	}	

	/**
	 * If none of the defined elements are recognised, this processor is used.
	 * It assumes it is Any !!!
	 *
	 * This picks up on each tag within the <BODY> of the document, and translates accordingly.
	 * Tables are skipped; other tags are handed to an ObjectBuilder.
	 *
	 */
	private class AnyElementProcessor implements SpecialAnyElementProcessor
	{
		@Override
		public void processAnyElement(Stack<ActionCommand> currentCommand, XMLStreamReader inputStream, RestCommandFactory commandFactory)
			throws XMLStreamException
		{
			// Copy out the local name - so we can be sure we are looking at the table
			String localName = inputStream.getLocalName();
			// Tables are skipped whole, so no object commands are created for their contents.
			if(localName.equals(DocumentElement.TABLE.toString()))
			{
				skipToCloseOfElement(inputStream, DocumentElement.TABLE.toString());
			}
			else
			{
				// assume this element is any tag within the body (exluding the objects)
				// but only when after attributes have been defined.
				ObjectBuilder objectBuilder = new ObjectBuilder(inputStream);
				
				// This relies on the body's GroupEdit being on top of the stack, which holds only
				// while processing of any element is turned on.
				GroupEdit groupCommand = (GroupEdit)currentCommand.peek();
				// Empty paragraphs produce no amend command.
				if(!objectBuilder.isEmptyParagraph())
					groupCommand.addCommand(objectBuilder.build(commandFactory.makeAmendObjectCommand(), commandContext));
			}
		}
	}	

	/**
	 * Gets the Url for the link
	 *
	 */
	private class BaseLinkProcessor implements ElementProcessor
	{
		@Override
		public void processElement(Stack<ActionCommand> currentCommand, XMLStreamReader inputStream, RestCommandFactory commandFactory)
			throws XMLStreamException
		{
			documentSummaryBuilder.setBaseHyperLink(inputStream);
			skipToCloseOfElement(inputStream, DocumentElement.LINK.toString());
		}
			
		@Override
		public void handleClose(Stack<ActionCommand> currentCommand)
		{
			// NOP
		}
	}

	/**
	 * Gets the description of the document, then sets it to the document
	 * 
	 */
	private class DescriptionProcessor implements ElementProcessor
	{
		@Override
		public void processElement(Stack<ActionCommand> currentCommand, XMLStreamReader inputStream, RestCommandFactory commandFactory)
			throws XMLStreamException
		{
			int event = 0;
			int depth = 0;
			StringBuilder description = null;
			DocumentElement elemTag = DocumentElement.UNRECOGNISED;
			// Reads up to the end tag of the first child element, so nested elements closing
			// inside it do not end the loop.
			while((event = inputStream.next()) != XMLStreamConstants.END_ELEMENT || --depth > 0)
			{
				switch(event)
				{
				case XMLStreamConstants.START_ELEMENT:
					depth++;
					if(elemTag != DocumentElement.P)
						elemTag = DocumentElement.fromString(inputStream.getLocalName());
					break;
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.SPACE:
				case XMLStreamConstants.ENTITY_REFERENCE:
					// Only text inside a P element is used, and only when a document is being
					// created; the text events are joined together.
					if(elemTag == DocumentElement.P && null != createDocumentCommand)
					{
						if(null == description)
							description = new StringBuilder();
						description.append(inputStream.getText());
					}
					break;
				}
			}
			if(null != description)
				createDocumentCommand.setDescription(description.toString());
			skipToCloseOfElement(inputStream, DocumentElement.DESCRIPTION.toString());
		}
			
		@Override
		public void handleClose(Stack<ActionCommand> currentCommand)
		{
			// NOP
		}
	}

	/**
	 * Processes and attribute to see whether it needs to be added to the document
	 * 
	 */
	private class DocumentAttributeProcessor implements ElementProcessor
	{
		@Override
		public void processElement(Stack<ActionCommand> currentCommand, XMLStreamReader inputStream, RestCommandFactory commandFactory)
			throws XMLStreamException
		{
			// Set the attribute value details 
			documentSummaryBuilder.setAttributeValue(inputStream);

			// Normalise the stream back to the close of the element
			skipToCloseOfCurrentElement(inputStream);
		}

		@Override
		public void handleClose(Stack<ActionCommand> currentCommand)
		{
			// NOP
		}
	}
}
