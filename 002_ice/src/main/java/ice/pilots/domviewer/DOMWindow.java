/*
 * Shows a DOM in a Swing split pane, with a tree of the document on one side and an HTML detail
 * pane on the other. buildTree asks the pilot for the root element and mirrors its descendants
 * into tree nodes wrapped in MyNodeInfo. It then adds Images and Forms branches from the owning
 * DDocument's collections. Selecting a node calls valueChanged, which shows the viewport's
 * location and base URL for the root, or the node's name, type, value and attributes through
 * showNodeDetails. Nothing here removes nodes from rootNode, so each buildTree call appends more
 * branches under the same root.
 */
package ice.pilots.domviewer;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

public class DOMWindow extends JPanel implements TreeSelectionListener {
  JavaPilot pilot;
  JTree tree;
  JEditorPane editorPane;
  /**
   * Fixed-label root; the DOM branches hang beneath it, and selecting it shows viewport URLs
   * instead of node details.
   */
  DefaultMutableTreeNode rootNode;

  public DOMWindow(JavaPilot pilot) {
    super(new BorderLayout());

    this.pilot = pilot;

    rootNode = new DefaultMutableTreeNode("The DOM Tree");
    tree = new JTree(rootNode);

    // With single selection, getLastSelectedPathComponent in valueChanged always refers to the one
    // selected node.
    tree.getSelectionModel().setSelectionMode
        (TreeSelectionModel.SINGLE_TREE_SELECTION);
    //Listen for when the selection changes.
    tree.addTreeSelectionListener(this);
    JComponent treeScrollPane = new JScrollPane(tree);

    editorPane = new JEditorPane();
    editorPane.setEditable(false);
    editorPane.setContentType("text/html");
    JComponent editorScrollPane = new JScrollPane(editorPane);

    // In a horizontal split the "top" component sits on the left and the "bottom" one on the
    // right.
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setTopComponent(treeScrollPane);
    splitPane.setBottomComponent(editorScrollPane);
    Dimension minimumSize = new Dimension(100, 50);
    // These minimum sizes limit the divider so that each side keeps at least 100 pixels of width.
    editorScrollPane.setMinimumSize(minimumSize);
    treeScrollPane.setMinimumSize(minimumSize);
    // The divider starts 200 pixels in from the left of the 600-pixel preferred width, so the tree
    // gets one third.
    splitPane.setDividerLocation(200);
    splitPane.setPreferredSize(new Dimension(600, 400));
    add(splitPane, BorderLayout.CENTER);
  }
  
  //Required by TreeSelectionListener interface.
  public void valueChanged(TreeSelectionEvent e) {
	  DefaultMutableTreeNode node =
	      (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();

      // The selection can be empty, for example after it is cleared, and then there is nothing to
      // show.
      if (node == null)
	  return;
      
      //  root node
      if (node == rootNode) { // user selected root node, should show additional information
		  // findViewport returns null when no viewport has the derived name, and both URLs then
		  // print as "null" through string concatenation.
		  Viewport viewport = pilot.findViewport();
		  URL viewportLocation = null;
		  URL viewportBaseURL = null;
		  if(viewport != null) {
			  viewportLocation = viewport.getLocationURL();
			  viewportBaseURL = viewport.getBaseURL();
		  }
		  String str = "<b>Location:</b> "+viewportLocation+"<br>"+
		  	  		   "<b>Base:</b> "+viewportBaseURL+"<br>";
		  editorPane.setText(str);
		  return;
      }
      //  some other node (DOM Tree Nodes)
      Object userObject = node.getUserObject();
      // The "Images" and "Forms" category nodes hold plain strings, so selecting them leaves the
      // pane unchanged.
      if (userObject instanceof MyNodeInfo) {
		  //  The node object is some DOM object
		  MyNodeInfo node2 = (MyNodeInfo)userObject;
		  Object myobj = node2.node;
		  if (myobj instanceof Node) {
		  	showNodeDetails((Node) myobj);
		  }
      }
  }
  
  /**
   * Returns null, not an empty string, when the node has no attribute map or no attributes, so
   * that showNodeDetails can leave out the heading. For an element with src="a.png" and alt="x",
   * the result is the heading plus two indented lines, "src = a.png" and "alt = x".
   */
  String attributesText(Node node) {
  	  NamedNodeMap attributes = node.getAttributes();
  	  if(attributes == null) return null;
  	  int nofAttributes = attributes.getLength();
  	  if(nofAttributes == 0) return null;
  	  String attributesText = "<b>Attributes:</b><br>\n";
  	  for(int i=0;i<nofAttributes;i++) {
  	  	Node attribute = attributes.item(i);
		if(attribute == null) continue;
  	  	String attributeName = attribute.getNodeName();
  	  	if(attributeName == null) continue;
  	  	attributesText += "&nbsp;&nbsp;&nbsp; "+attributeName+" = "+attribute.getNodeValue()+"<br>";
  	  }
  	  return attributesText;
  }
  
  /**
   * Unknown codes are logged to standard output and give an empty string, so the Type line shows a
   * blank value.
   */
  String nodeTypeName(int nodeType) {
  	  String nodeTypeName = "";
	  switch(nodeType) {
	  	  case Node.ATTRIBUTE_NODE:
	  	  	  nodeTypeName="ATTRIBUTE_NODE";
	  	  	  break;
	  	  case Node.CDATA_SECTION_NODE:
	  	  	  nodeTypeName="CDATA_SECTION_NODE";
	  	  	  break;
	  	  case Node.COMMENT_NODE:
	  	  	  nodeTypeName="COMMENT_NODE";
	  	  	  break;
	  	  case Node.DOCUMENT_FRAGMENT_NODE:
	  	  	  nodeTypeName="DOCUMENT_FRAGMENT_NODE";
	  	  	  break;
	  	  case Node.DOCUMENT_NODE:
	  	  	  nodeTypeName="DOCUMENT_NODE";
	  	  	  break;
	  	  case Node.DOCUMENT_TYPE_NODE:
	  	  	  nodeTypeName="DOCUMENT_TYPE_NODE";
	  	  	  break;
	  	  case Node.ELEMENT_NODE:
	  	  	  nodeTypeName="ELEMENT_NODE";
	  	  	  break;
	  	  case Node.ENTITY_NODE:
	  	  	  nodeTypeName="ENTITY_NODE";
	  	  	  break;
	  	  case Node.ENTITY_REFERENCE_NODE:
	  	  	  nodeTypeName="ENTITY_REFERENCE_NODE";
	  	  	  break;
	  	  case Node.NOTATION_NODE:
	  	  	  nodeTypeName="NOTATION_NODE";
	  	  	  break;
	  	  case Node.PROCESSING_INSTRUCTION_NODE:
	  	  	  nodeTypeName="PROCESSING_INSTRUCTION_NODE";
	  	  	  break;
	  	  case Node.TEXT_NODE:
	  	  	  nodeTypeName="TEXT_NODE";
	  	  	  break;
	  	  default:
	  	  	  System.out.println("Unknown node-type: "+nodeType);
	  	  	  break;
	  }
	  return nodeTypeName;
  }
  
  /**
   * Prefixes "[*] " to DElements whose getSynthetic returns true, so that they stand out both in
   * the tree and in the detail pane.
   */
  String nodeLabel(Node node) {
  	String nodeLabel = "";
  	if(node instanceof DElement) {
  		if( ((DElement)node).getSynthetic() ) {
  			nodeLabel += "[*] ";
  		}
  	}
  	nodeLabel += node.getNodeName();
  	return nodeLabel;
  }
  
  /**
   * The value goes through string concatenation, so null prints as "null"; ("Name", "P") gives
   * "<b>Name:</b> P<br>\n".
   */
  String formatLine(String label,Object value) {
  	return "<b>"+label+":</b> "+value+"<br>\n";
  }
  
  void showNodeDetails(Node node) {
	String nodeLabel = nodeLabel(node);
  	short nodeType = node.getNodeType();
  	String nodeValue = node.getNodeValue();
  	String attributes = attributesText(node);
  	String textItem = "";
  	if(nodeLabel != null) textItem += formatLine("Name",nodeLabel);
  	// DOM node type codes start at 1, so this only skips codes that are not positive.
  	if(nodeType > 0) textItem += formatLine("Type",nodeTypeName(nodeType));
  	// Under DOM, elements return null here, so a Value line appears only for node kinds that carry
  	// a value, such as text or comments.
  	if(nodeValue != null) textItem += formatLine("Value",nodeValue);
  	if(attributes != null) textItem += attributes;
  	editorPane.setText(textItem);
  }
  
  /**
   * Depth-first recursion: each child is attached in document order before its own children are
   * added, so the recursion goes as deep as the document nests.
   */
  void addChildren(Node parent,DefaultMutableTreeNode parentTreeNode) {
      if(parent.hasChildNodes()) {
          NodeList children = parent.getChildNodes();
          for(int i=0;i<children.getLength();i++) {
              Node child = children.item(i);
			  String nodeLabel = nodeLabel(child);
			  MyNodeInfo node2 = new MyNodeInfo(child,nodeLabel);
			  DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node2);
			  parentTreeNode.add(treeNode);
			  addChildren(child,treeNode);
          }
      }
  }
  
  /**
   * Images become flat leaves without their subtrees, and nothing is added when the document is
   * not a DDocument or has no image collection.
   */
  void addImages(Node documentElement) {
  	DefaultMutableTreeNode imagesNode = new DefaultMutableTreeNode("Images");
  	Document document = documentElement.getOwnerDocument();
  	if(document instanceof DDocument) {
  	  	HTMLCollection images = ((DDocument)document).getImages();
  	  	if(images==null) return;
  	  	for(int j=0;j<images.getLength();j++) {
  	      	Node imageNode = images.item(j);
  	  	  	String nodeLabel = nodeLabel(imageNode);
  	  	  	MyNodeInfo node2 = new MyNodeInfo(imageNode,nodeLabel);
  	  	  	DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node2);
  	  	  	imagesNode.add(treeNode);
  	  	  	rootNode.add(imagesNode);
  		}
  	}
  }
  
  /**
   * Unlike images, each form gets its full subtree through addChildren. The Forms branch is
   * attached even when the collection is empty, provided it is not null.
   */
  void addForms(Node documentElement) {
  	DefaultMutableTreeNode formsNode = new DefaultMutableTreeNode("Forms");
  	Document document = documentElement.getOwnerDocument();
  	if(document instanceof DDocument) {
  	  	HTMLCollection forms = ((DDocument)document).getForms();
  	  	if(forms==null) return;
  	  	for(int j=0;j<forms.getLength();j++) {
  	      	Node formNode = forms.item(j);
  	  	  	String nodeLabel = nodeLabel(formNode);
  	  	  	MyNodeInfo node2 = new MyNodeInfo(formNode,nodeLabel);
  	  	  	DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node2);
  	  	  	formsNode.add(treeNode);
  	  	  	addChildren(formNode,treeNode);
  		}
  		rootNode.add(formsNode);
  	}
  }
  
  /**
   * Returns silently when there is no pilot or no root element; otherwise the children of rootNode
   * end up in this order: document element, then Images, then Forms.
   */
  void buildTree() {
	// build tree
    System.out.println("Going create..");
    if(pilot==null) return;
    if(!(pilot instanceof JavaPilot)) return;
    Element documentElement = pilot.getRootNode();
    if(documentElement == null) return;
    String nodeLabel = nodeLabel(documentElement);
    MyNodeInfo node2 = new MyNodeInfo(documentElement,nodeLabel);
    DefaultMutableTreeNode rootElementNode = new DefaultMutableTreeNode(node2);
    addChildren(documentElement,rootElementNode);
	rootNode.add(rootElementNode);
	
	addImages(documentElement);
	addForms(documentElement);
	
	repaint();
  }
}
