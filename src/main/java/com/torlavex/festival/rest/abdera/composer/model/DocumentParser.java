/*
 * Parses a composer XML document with a pull reader and turns its elements into queued
 * ActionCommands, which a ServerGenericOperations executes in batches. The constructor reads the
 * root element at once: it takes the root's namespace declarations, parent location, name and href
 * into a shared command context, and leaves the reader just after the root's start tag. build then
 * drives processInternal, which looks up each start and end tag by namespace and local name in the
 * translation map a subclass installs. processInternal hands each match to that element's
 * processor, or hands an unmapped tag to an optional catch-all processor. A subclass must call
 * setCommandBuilderMap before build, because processInternal reads the map without a null check;
 * once the document ends, documentEndCallback runs and the remaining queue is executed.
 */
package com.torlavex.festival.rest.abdera.composer.model;

import static com.torlavex.festival.rest.abdera.composer.model.DocumentConstants.BASE_NAMESPACE_PREFIX;

import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.PlatformXmlFactories;
import com.torlavex.festival.generic.ServerGenericOperations;
import com.torlavex.festival.rest.ActionCommand;
import com.torlavex.festival.rest.RestCommandFactory;
import com.torlavex.festival.rest.abdera.composer.model.DocumentConstants.DocumentAttribute;
import com.torlavex.festival.rest.command.context.BasicCommandContext;
import com.torlavex.festival.rest.command.context.CommandContext;
import com.torlavex.festival.rest.command.context.CommandContextMap;
import com.torlavex.festival.rest.command.context.CommandContextMap.CommandKey;
import com.torlavex.festival.rest.exceptions.ComposerIntegrationException;
import com.torlavex.festival.rest.result.DocumentResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.jcip.annotations.NotThreadSafe;

/**
 * Reads from an XML Stream and translates into Rest Commands for execution
 * within a single Atom Tranasction.
 *
 *
 */
@NotThreadSafe
public abstract class DocumentParser {
	private XMLStreamReader xmlStream;
	private String documentName;
	private Urn repositoryUrn;
	private String documentUrl;
	private Urn documentUrn;
	/**
	 * Prefix-to-URI bindings declared on the root element only.
	 */
	private Map<String, String> namespaces = new HashMap<String, String>();
	/**
	 * Keyed by makeKey(namespace, localName); stays null until setCommandBuilderMap runs.
	 */
	private Map<String, ElementCommandBuilder> translationMap;
	/**
	 * When this is true and a processor is set, unmapped start tags go to anyElementProcessor
	 * instead of being logged.
	 */
	private boolean processAny = false;
	private SpecialAnyElementProcessor anyElementProcessor;
	private ServerGenericOperations genericOperations;
	/**
	 * Holds the DOCUMENT_BASIC entry created in the constructor and is passed to every batch of
	 * executed commands.
	 */
	protected CommandContextMap<CommandKey, CommandContext> commandContext;
	/**
	 * Set by build; until then executeCommands leaves the queue untouched.
	 */
	private boolean parsed;
	/**
	 * Receives an unmapped start element with the reader positioned on it. processInternal lowers
	 * the depth after it returns, so the processor is expected to consume the element through its
	 * end tag.
	 */
	protected static interface SpecialAnyElementProcessor {
		void processAnyElement(Stack<ActionCommand> commandStack,
				XMLStreamReader xmlStream, RestCommandFactory restFactory) throws XMLStreamException;
	}


	/*
	 * holds the recent link text; static so it is shared by all instances
	 * and fetched only once
	 */
	private static AtomicReference<String> recentLinkText = new AtomicReference<String>();

	/**
	 * Commands that processors queue through addCommand until executeCommands hands them over and
	 * clears the list.
	 */
	private List<ActionCommand> commands = new ArrayList<ActionCommand>();

	protected void addCommand(ActionCommand command) {
		commands.add(command);
	}

	public DocumentParser(InputStream inputStream, Urn documentUrn, String sessionId) {

		try {
			XMLInputFactory factory = PlatformXmlFactories.newXmlInputFactory();
			this.xmlStream = factory
					.createXMLStreamReader(inputStream);
			int event;
			this.documentUrn = documentUrn;
			parsed = false;
			commandContext = new CommandContextMap<CommandKey, CommandContext>();

			event = -1;
			// Skips any prolog events before the root start tag, so that every attribute read
			// below applies to the root element.
			while (event != XMLStreamConstants.START_ELEMENT) {
				event = xmlStream.next();
			}
			// read Namespaces
			populateNamespaces(xmlStream);

			// read the Repository URN
			if (null == documentUrn) {
				// A null documentUrn means the repository comes from parentLocation, tried first
				// in the base namespace and then with no namespace check.
				String attributeValue = xmlStream.getAttributeValue(
						namespaces.get(BASE_NAMESPACE_PREFIX),
						DocumentAttribute.PARENTLOCATION.toString());
				if (null == attributeValue) {
					// try again without the namesapce
					attributeValue = xmlStream.getAttributeValue(null,
							DocumentAttribute.PARENTLOCATION.toString());
				}
				if (null == attributeValue) {
					throw new ComposerIntegrationException(
							ComposerIntegrationException.Code.CDI8,
							"Parent URN not provided", null);
				}
				this.repositoryUrn = new TorlavexUrn(attributeValue);
			} else {
				// When a documentUrn is given, it serves as the repository URN too.
				this.repositoryUrn = documentUrn;
			}
			// read the document name
			this.documentName = xmlStream.getAttributeValue(namespaces.get(BASE_NAMESPACE_PREFIX),
					DocumentAttribute.NAME.toString());
			if (null == this.documentName) {
				this.documentName = xmlStream.getAttributeValue(null,
						DocumentAttribute.NAME.toString());
				if (null == this.documentName) {
					throw new ComposerIntegrationException(
							ComposerIntegrationException.Code.CDI9,
							"No Document Name provided", null);
				}
			}
			// read the document URL
			this.documentUrl = xmlStream.getAttributeValue(namespaces.get(BASE_NAMESPACE_PREFIX),
					DocumentAttribute.HREF.toString());
			// href is optional: unlike the name, a missing value leaves documentUrl null without
			// an error.
			if (null == this.documentUrl) {
				// one more try with no namespace
				this.documentUrl = xmlStream.getAttributeValue(null, DocumentAttribute.HREF.toString());
			}

			// store basic document information globally
			commandContext.put(CommandKey.DOCUMENT_BASIC,
					new BasicCommandContext(documentUrn, this.documentUrl,
							this.documentName, sessionId));

		} catch (XMLStreamException xse) {
			// Reader failures are wrapped with code CDI0, the same code build uses.
			throw new ComposerIntegrationException(
					ComposerIntegrationException.Code.CDI0, xse);
		}

	}

	/**
	 * Executes the queued commands once parsing has started, then clears the queue.
	 *
	 */
	protected void executeCommands() {
		// Commands queued before build sets parsed stay queued and run on the first call after
		// that.
		if (parsed) {
			// The executor gets a read-only view. The list is cleared only after executeCommands
			// returns, so a thrown exception leaves the commands queued.
			this.genericOperations.executeCommands(commandContext, Collections.unmodifiableList(this.commands).iterator());
			this.commands.clear();
		}
	}

	protected final void setCommandBuilderMap(ElementCommandBuilderMap translationMap) {
		this.translationMap = translationMap.getMap();
	}

	protected static final class ElementCommandBuilderMap {
		private final Map<String, ElementCommandBuilder> map;

		/**
		 * Joins namespace and local name, so ("urn:x", "p") gives "urn:x:p". A null namespace
		 * gives "null:p", which matches how the reader reports tags that have no namespace.
		 */
		public static final String makeKey( String namespace, String key) {
			return namespace + ":" + key;
		}

		public ElementCommandBuilderMap(ElementCommandBuilder[] translations) {
			Map<String, ElementCommandBuilder> map = new HashMap<String, ElementCommandBuilder>(
					translations.length);
			// A builder with a key list gets one entry per key. If two builders claim the same
			// key, the later one in the array wins.
			for (ElementCommandBuilder translation : translations) {
				if (null != translation.keyslist) {
					for (String key : translation.keyslist) {
						map.put(makeKey(translation.namespace, key), translation);
					}
				} else {
					map.put(makeKey(translation.namespace, translation.key), translation);
				}
			}
			this.map = Collections.unmodifiableMap(map);
		}

		private final Map<String, ElementCommandBuilder> getMap() {
			return map;
		}
	}

	/**
	 * processElement is called on a mapped start tag and handleClose on the matching end tag; both
	 * receive the one command stack that build creates for the whole document.
	 */
	protected static interface ElementProcessor {
		public void processElement(Stack<ActionCommand> commands,
				XMLStreamReader xmlStream, RestCommandFactory commandFactory) throws XMLStreamException;

		public void handleClose(Stack<ActionCommand> currentCommand);
	}

	/**
	 * Binds one element name, or a list of names, in one namespace to a processor. key is null
	 * when keyslist is used and the reverse, and a null processor maps the tag without acting on
	 * it.
	 */
	protected static final class ElementCommandBuilder {
		final String key;
		final String namespace;
		final List<String> keyslist;
		final ElementProcessor elementProcessor;

		public ElementCommandBuilder(String namespace, String key,
				ElementProcessor elementProcessor) {
			this.key = key;
			this.namespace = namespace;
			this.elementProcessor = elementProcessor;
			this.keyslist = null;
		}

		public ElementCommandBuilder(String namespace, List<String> keyslist,
				ElementProcessor elementProcessor) {
			this.key = null;
			this.namespace = namespace;
			this.elementProcessor = elementProcessor;
			this.keyslist = Collections.unmodifiableList(keyslist);
		}
	}

	/**
	 * Cache all namespaces into map for referencing them when reading
	 * namespaced tags and attributes
	 *
	 * @param xmlStream
	 *            the input stream
	 */
	private void populateNamespaces(XMLStreamReader xmlStream) {
		// populate namespaces
		for (int i = 0; i < xmlStream.getNamespaceCount(); i++) {
			// Valid only while the reader is on a start element. A prefix repeated in the
			// declarations overwrites the earlier URI.
			this.namespaces.put(xmlStream.getNamespacePrefix(i),
					xmlStream.getNamespaceURI(i));
		}
	}

	public Urn getDocumentUrn() {
		return documentUrn;
	}

	public Urn getRepositoryUrn() {
		return repositoryUrn;
	}

	public String getDocumentUrl() {
		return this.documentUrl;
	}

	protected static void skipToCloseOfElement(XMLStreamReader in,
			String elementName) throws XMLStreamException {
		int event;
		// Compares local names only, so the first end tag with that name ends the skip. If no such
		// tag comes, the skip stops at the end of the document.
		while ((event = in.next()) != XMLStreamConstants.END_DOCUMENT) {
			if (event == XMLStreamConstants.END_ELEMENT) {
				if (elementName.equals(in.getLocalName())) {
					break;
				}
			}
		}
	}

	protected static void skipToCloseOfCurrentElement(XMLStreamReader in)
			throws XMLStreamException {
		// The reader must be on a start or end element, because getLocalName requires one.
		skipToCloseOfElement(in, in.getLocalName());
	}

	@SuppressWarnings("boxing")
	public DocumentResult build(ServerGenericOperations genericOperations) {
		// Set before processing so that processors calling executeCommands mid-document actually
		// flush the queue.
		parsed = true;
		Stack<ActionCommand> currentCommand = new Stack<ActionCommand>();
		this.genericOperations = genericOperations;
		// Fetched from the operations only while the shared value is null. If getRecentLinkText
		// returns null, it is asked again on the next build.
		if (null == recentLinkText.get()) {
			recentLinkText.set(this.genericOperations.getRecentLinkText());
		}

		BasicCommandContext basic = (BasicCommandContext) this.commandContext.get(CommandKey.DOCUMENT_BASIC);
		basic.setRecentLinkString(recentLinkText.get());

		try {
			processInternal(currentCommand, this.genericOperations.getCommandFactory());
		} catch (XMLStreamException xse) {
			throw new ComposerIntegrationException(
					ComposerIntegrationException.Code.CDI0, xse);
		}
		// The end callback runs before the final flush, so any commands it queues are executed as
		// well.
		documentEndCallback(genericOperations.getCommandFactory());
		executeCommands();

		return buildResult();
	}

	/**
	 * The parser has reached the end of the XML document. Subclass should perform any processing
	 * for the end of the document.
	 *
	 * @param restFactory the command factory
	 */
	protected abstract void documentEndCallback(final RestCommandFactory restFactory);

	/**
	 * Builds the result from the basic document context.
	 * @return urn, url and title of this document.
	 */
	protected DocumentResult buildResult() {
		BasicCommandContext  basicContext = (BasicCommandContext) this.commandContext.get(CommandKey.DOCUMENT_BASIC);
		return new DocumentResult(basicContext.getDocumentUrn(), basicContext.getDoorsUrl(), basicContext.getDocumentTitle());
	}

	/**
	 * recursively process the XMLTokens for this document
	 *
	 * @param currentCommand
	 *            stack of commands being built
	 *
	 * @param commandFactory the command factory
	 * @throws XMLStreamException
	 *             {@link XMLStreamException}
	 */
	protected void processInternal(Stack<ActionCommand> currentCommand, RestCommandFactory commandFactory)
			throws XMLStreamException {
		// Depth is counted from where this call started. Reaching -1 means the element enclosing
		// the start position has closed, which ends a nested call: for a call made just after <p>,
		// <b> gives 1, </b> gives 0, and </p> gives -1, which stops the loop.
		int elementNestingDepth = 0;
		int event;
		boolean recursedProcessing = false;
		// The flag is tested before next(), so the loop stops right after the closing tag without
		// reading past it.
		while (!recursedProcessing
				&& (event = xmlStream.next()) != XMLStreamConstants.END_DOCUMENT) {

			switch (event) {

			case XMLStreamConstants.START_ELEMENT: {
				++elementNestingDepth;
				String elemTag = xmlStream.getLocalName();
				String uri = xmlStream.getNamespaceURI();
				final ElementCommandBuilder translation = this.translationMap
						.get(ElementCommandBuilderMap.makeKey(uri, elemTag));
				if (null == translation) {
					/*
					 * hand unmapped elements to the catch-all processor when enabled
					 */
					if (isProcessAny() && null != getAnyElementProcessor()) {
						getAnyElementProcessor().processAnyElement(
								currentCommand, xmlStream, commandFactory);
						// Undoes the increment, because the catch-all processor is taken to have
						// consumed the whole element.
						--elementNestingDepth;
						break;
					}

					// The depth stays raised, so the children of an unknown tag are still
					// processed and its own end tag brings the depth back down.
					LogSystem.warn(getClass(), "Unrecognised tag in XML {0}",
							new Object[] { elemTag });
					break;
				}

				if (null != translation.elementProcessor) {
					translation.elementProcessor.processElement(currentCommand,
							xmlStream, commandFactory);
					// As with the catch-all path, the processor is taken to have consumed the
					// element through its end tag.
					--elementNestingDepth;
				}

				break;

			}
			case XMLStreamConstants.END_ELEMENT: {

				// closing the element this pass started in ends processing
				if (--elementNestingDepth == -1) {
					recursedProcessing = true;
				}

				String elemTag = xmlStream.getLocalName();
				String uri = xmlStream.getNamespaceURI();
				final ElementCommandBuilder translation = this.translationMap
						.get(ElementCommandBuilderMap.makeKey(uri, elemTag));
				// handleClose also runs on the end tag that ends this pass, so the enclosing
				// element's processor still sees its close.
				if (null != translation && null != translation.elementProcessor) {
					translation.elementProcessor.handleClose(currentCommand);
				}

			}
			// The END_ELEMENT case above falls through to this break.
			case XMLStreamConstants.CDATA:
			case XMLStreamConstants.DTD:
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
				break;

			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.SPACE:

			case XMLStreamConstants.NAMESPACE:
			case XMLStreamConstants.ATTRIBUTE:

			case XMLStreamConstants.START_DOCUMENT:
			case XMLStreamConstants.COMMENT:
			case XMLStreamConstants.ENTITY_DECLARATION:
			case XMLStreamConstants.NOTATION_DECLARATION:
			case XMLStreamConstants.ENTITY_REFERENCE:
				break;
			default: {
				// Any other event type is logged; the assert fails only when assertions are
				// enabled.
				LogSystem.error(getClass(), "Unknown Event Type: {0}",
						new Object[] { event });
				assert false : event;
			}

			}
		}
		// A pass that reaches the end of the document must finish at depth 0, while a pass stopped
		// by its enclosing close must finish at -1.
		if (!recursedProcessing) {
			assert elementNestingDepth == 0 : "unbalanced Composer Document:"
					+ elementNestingDepth;
		} else {
			assert elementNestingDepth == -1 : "unbalanced  Composer Document::"
					+ elementNestingDepth;
		}
	}

	protected void setProcessAny(boolean b) {
		this.processAny = b;

	}
	protected boolean isProcessAny() {
		return this.processAny;
	}

	/**
	 * Used only while processAny is also true.
	 */
	protected void setAnyElementProcessor(SpecialAnyElementProcessor anyElementProcessor) {
		this.anyElementProcessor = anyElementProcessor;
	}

	protected SpecialAnyElementProcessor getAnyElementProcessor() {
		return this.anyElementProcessor;
	}

	protected String getDocumentName() {
		return this.documentName;
	}

}
