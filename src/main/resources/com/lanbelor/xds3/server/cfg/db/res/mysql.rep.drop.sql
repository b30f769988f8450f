-- repository tables (MySQL / MariaDB)
DROP TABLE repuris;
DROP TABLE ddata;
DROP TABLE asyncresp;
