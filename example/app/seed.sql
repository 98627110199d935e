-- Seed data of the example database, run once Hibernate has made the schema from mapping.hbm.xml.
-- Keys are generated in insertion order, from 1.
INSERT INTO CATEGORY(NAME) VALUES ('Books'), ('Music');
INSERT INTO CATEGORY(NAME, PARENT_OID) VALUES ('Novels', 1), ('Jazz', 2), ('Poetry', 1);
INSERT INTO TAG(NAME) VALUES ('new'), ('sale');
INSERT INTO PRODUCT(NAME, PRICE, CATEGORY_OID, RELEASED) VALUES ('Dune', 9.90, 1, DATE '2024-05-03'), ('Emma', 7.50, 1, DATE '2024-05-03'),
  ('Abbey Road', 15.00, 2, DATE '2024-06-01');
INSERT INTO PRODUCT_TAG(PRODUCT_OID, TAG_OID) VALUES (1, 2), (3, 1);
INSERT INTO APP_MODULE(MODULE_ID, MODULE_NAME, MODULE_DOMAIN_NAME) VALUES ('shop', 'Shop', 'example'), ('admin', 'Administration', 'example');
INSERT INTO APP_GROUP(GROUP_NAME, DEFAULT_MODULE_OID) VALUES ('Customers', 1), ('Administrators', 2);
INSERT INTO APP_GROUP_MODULE(GROUP_OID, MODULE_OID) VALUES (1, 1), (2, 1), (2, 2);
INSERT INTO APP_USER(USER_NAME, PASSWORD, EMAIL, DEFAULT_GROUP_OID) VALUES ('admin', 'admin', 'admin@example.org', 2), ('alice', 'alice', 'alice@example.org', 1);
INSERT INTO APP_USER_GROUP(USER_OID, GROUP_OID) VALUES (1, 1), (1, 2), (2, 1);
-- Stored procedures for the stored-procedure units (Java functions of example.Procedures).
CREATE ALIAS CATEGORY_TOTAL FOR "example.Procedures.categoryTotal";
CREATE ALIAS PRODUCT_COUNT FOR "example.Procedures.productCount";
CREATE ALIAS LIST_PRODUCTS FOR "example.Procedures.listProducts";
