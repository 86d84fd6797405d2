-- a table and a row
CREATE TABLE person (id INT, name VARCHAR(20));
INSERT INTO person
VALUES (1, 'Ann');
