-- registry tables (MySQL / MariaDB): ebRIM 3.0 objects, query cache, subscriptions, patients, messages
CREATE TABLE ExtrinsicObject (
  id VARCHAR(256) NOT NULL PRIMARY KEY,
  home VARCHAR(256),
  lid VARCHAR(256),
  objectType VARCHAR(256),
  status VARCHAR(256),
  versionName VARCHAR(16),
  comment_ VARCHAR(256),
  mimeType VARCHAR(128),
  isOpaque CHAR(1),
  contentVersionName VARCHAR(16),
  contentComment VARCHAR(256)
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX ExtrinsicObject_lid ON ExtrinsicObject (lid);
CREATE TABLE RegistryPackage (
  id VARCHAR(256) NOT NULL PRIMARY KEY,
  home VARCHAR(256),
  lid VARCHAR(256),
  objectType VARCHAR(256),
  status VARCHAR(256),
  versionName VARCHAR(16),
  comment_ VARCHAR(256)
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX RegistryPackage_lid ON RegistryPackage (lid);
CREATE TABLE Association (
  id VARCHAR(256) NOT NULL PRIMARY KEY,
  home VARCHAR(256),
  lid VARCHAR(256),
  objectType VARCHAR(256),
  status VARCHAR(256),
  versionName VARCHAR(16),
  comment_ VARCHAR(256),
  associationType VARCHAR(256) NOT NULL,
  sourceObject VARCHAR(256) NOT NULL,
  targetObject VARCHAR(256) NOT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX Association_source ON Association (sourceObject);
CREATE INDEX Association_target ON Association (targetObject);
CREATE TABLE Classification (
  id VARCHAR(256) NOT NULL PRIMARY KEY,
  home VARCHAR(256),
  lid VARCHAR(256),
  objectType VARCHAR(256),
  status VARCHAR(256),
  versionName VARCHAR(16),
  comment_ VARCHAR(256),
  classificationScheme VARCHAR(256),
  classifiedObject VARCHAR(256) NOT NULL,
  classificationNode VARCHAR(256),
  nodeRepresentation VARCHAR(256)
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX Classification_object ON Classification (classifiedObject);
CREATE INDEX Classification_scheme ON Classification (classificationScheme, nodeRepresentation);
CREATE INDEX Classification_node ON Classification (classificationNode);
CREATE TABLE ExternalIdentifier (
  id VARCHAR(256) NOT NULL PRIMARY KEY,
  home VARCHAR(256),
  lid VARCHAR(256),
  objectType VARCHAR(256),
  status VARCHAR(256),
  versionName VARCHAR(16),
  comment_ VARCHAR(256),
  registryObject VARCHAR(256) NOT NULL,
  identificationScheme VARCHAR(256) NOT NULL,
  value VARCHAR(256) NOT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX ExternalIdentifier_object ON ExternalIdentifier (registryObject);
CREATE INDEX ExternalIdentifier_value ON ExternalIdentifier (identificationScheme, value);
CREATE TABLE ClassificationScheme (
  id VARCHAR(256) NOT NULL PRIMARY KEY,
  home VARCHAR(256),
  lid VARCHAR(256),
  objectType VARCHAR(256),
  status VARCHAR(256),
  versionName VARCHAR(16),
  comment_ VARCHAR(256),
  isInternal CHAR(1),
  nodeType VARCHAR(256)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE ClassificationNode (
  id VARCHAR(256) NOT NULL PRIMARY KEY,
  home VARCHAR(256),
  lid VARCHAR(256),
  objectType VARCHAR(256),
  status VARCHAR(256),
  versionName VARCHAR(16),
  comment_ VARCHAR(256),
  parent VARCHAR(256),
  code VARCHAR(256),
  path VARCHAR(1024)
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX ClassificationNode_parent ON ClassificationNode (parent);
-- ExternalLink is never written, its home column marks an ebXML 3.0 schema (RegRepDB.checkIfEbxmlV3)
CREATE TABLE ExternalLink (
  id VARCHAR(256) NOT NULL PRIMARY KEY,
  home VARCHAR(256),
  lid VARCHAR(256),
  objectType VARCHAR(256),
  status VARCHAR(256),
  versionName VARCHAR(16),
  comment_ VARCHAR(256),
  externalURI VARCHAR(1024)
) DEFAULT CHARSET=utf8mb4;
-- one row per slot value in submitted order (sequenceId), an empty slot has one row with value NULL
CREATE TABLE Slot (
  parent VARCHAR(256) NOT NULL,
  name_ VARCHAR(256) NOT NULL,
  slotType VARCHAR(256),
  sequenceId INT NOT NULL,
  value VARCHAR(1024)
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX Slot_parent ON Slot (parent, name_);
CREATE INDEX Slot_value ON Slot (name_, value(255));
CREATE TABLE Name_ (
  parent VARCHAR(256) NOT NULL,
  lang VARCHAR(32),
  charset VARCHAR(32),
  value VARCHAR(1024)
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX Name_parent ON Name_ (parent);
CREATE TABLE Description (
  parent VARCHAR(256) NOT NULL,
  lang VARCHAR(32),
  charset VARCHAR(32),
  value VARCHAR(1024)
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX Description_parent ON Description (parent);
-- query cache of marshalled objects (CacheHanlder): cmode 0 = raw, 1 = deflated, objmess = old text format
CREATE TABLE objex (
  uuid VARCHAR(256) NOT NULL PRIMARY KEY,
  cmode INT,
  objmessb LONGBLOB,
  objmess LONGTEXT
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE objreg (
  uuid VARCHAR(256) NOT NULL PRIMARY KEY,
  cmode INT,
  objmessb LONGBLOB,
  objmess LONGTEXT
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE objassoc (
  uuid VARCHAR(256) NOT NULL PRIMARY KEY,
  cmode INT,
  objmessb LONGBLOB,
  objmess LONGTEXT
) DEFAULT CHARSET=utf8mb4;
-- patients known from the patient identity feed
CREATE TABLE xdspat (
  xdspatid VARCHAR(256) NOT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX xdspat_id ON xdspat (xdspatid);
-- DSUB subscriptions and pending notifications
CREATE TABLE Ihesubs (
  subid VARCHAR(256) NOT NULL,
  curl VARCHAR(1024),
  adquery MEDIUMTEXT,
  stopdt VARCHAR(64),
  changeurl VARCHAR(1024),
  sdatetime VARCHAR(32),
  subpol VARCHAR(1024),
  patID VARCHAR(256)
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX Ihesubs_subid ON Ihesubs (subid);
CREATE INDEX Ihesubs_patid ON Ihesubs (patID);
CREATE TABLE Ihesubsorder (
  id VARCHAR(256) NOT NULL,
  curl VARCHAR(1024),
  reso MEDIUMTEXT,
  adquery MEDIUMTEXT,
  changeurl VARCHAR(1024),
  errstat INT,
  errtxt TEXT,
  odatetime VARCHAR(32),
  subpol VARCHAR(1024),
  subid VARCHAR(256),
  terminationdt VARCHAR(64)
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX Ihesubsorder_id ON Ihesubsorder (id);
-- messages waiting to be resent (forwarding, async responses)
CREATE TABLE asyncresp (
  messID VARCHAR(255) NOT NULL,
  cdate VARCHAR(32),
  dest VARCHAR(1024),
  props TEXT,
  mess LONGBLOB,
  errstat INT,
  errmess TEXT
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX asyncresp_messid ON asyncresp (messID);
-- stored submit responses (saveSubmitResponseToDB)
CREATE TABLE respmess (
  messid VARCHAR(256),
  subuid VARCHAR(256),
  cdate VARCHAR(32),
  reqnode VARCHAR(256),
  mess LONGTEXT,
  errstat INT
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX respmess_messid ON respmess (messid);
CREATE INDEX respmess_subuid ON respmess (subuid);
-- patient re-link log (XPidUtil.insertXpidLogTable)
CREATE TABLE xpid (
  id VARCHAR(256) NOT NULL,
  idtype INT,
  newxad VARCHAR(256),
  newsource VARCHAR(256),
  oldxad VARCHAR(256),
  oldsource VARCHAR(256)
) DEFAULT CHARSET=utf8mb4;
CREATE INDEX xpid_id ON xpid (id)
