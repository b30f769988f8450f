-- repository tables (MySQL / MariaDB)
CREATE TABLE repuris (
  docuid VARCHAR(128) NOT NULL,
  docmime VARCHAR(128),
  repuid VARCHAR(128) NOT NULL,
  storefrm VARCHAR(64),
  storekey VARCHAR(255),
  docpath VARCHAR(1024) NOT NULL,
  docs INT,
  docda VARCHAR(64),
  docdd VARCHAR(128) NOT NULL,
  lastm VARCHAR(64) NOT NULL,
  dcomp VARCHAR(32),
  PRIMARY KEY (docuid, repuid)
);
CREATE TABLE ddata (
  did VARCHAR(255) NOT NULL PRIMARY KEY,
  ddata LONGBLOB
);
CREATE TABLE asyncresp (
  messID VARCHAR(255) NOT NULL,
  cdate VARCHAR(32),
  dest VARCHAR(1024),
  props TEXT,
  mess LONGBLOB,
  errstat INT,
  errmess TEXT
);
CREATE INDEX asyncresp_messid ON asyncresp (messID);
