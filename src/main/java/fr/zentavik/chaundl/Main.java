package fr.zentavik.chaundl;

public class Main {

	public static void main(String[] args) {

	}

}
